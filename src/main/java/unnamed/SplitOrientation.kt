package unnamed

/** How the dual-pane screen splits: VERTICAL puts the panes side by side, HORIZONTAL one above the other. */
enum class SplitOrientation { VERTICAL, HORIZONTAL }
