package unnamed

/**
 * The dual-pane screen's state: the two panes, the focused one, the split (share of the first
 * pane, 0.2 to 0.8) and its orientation, whether the user flipped the orientation by hand, and
 * single-pane mode, where both panes show the same folder.
 */
data class DualPaneState(
    val panes: List<PaneState>,
    val focusedIndex: Int = 0,
    val splitFraction: Float = 0.5f,
    val orientation: SplitOrientation = SplitOrientation.VERTICAL,
    val orientationOverridden: Boolean = false,
    val singlePane: Boolean = false,
)
