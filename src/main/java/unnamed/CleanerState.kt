/*
 * Holds the cleaner's state as immutable values; isIdle needs scanning finished, no section
 * selected and every section reclaimable, while hasSelectedSection needs any section selected.
 */
package unnamed

data class CleanerState(
    val scanning: Boolean = true,
    val sections: List<CleanSection> = emptyList(),
    val selected: Set<String> = emptySet(),
    val selectedBytes: Long = 0L,
    val reclaimableBytes: Long = 0L,
    val expanded: Set<SectionKind> = emptySet(),
    val cleaning: Boolean = false,
) {
    val isIdle: Boolean
        get() = !scanning && sections.none { it.hasSelection } && sections.all { it.hasReclaimable }

    val hasSelectedSection: Boolean
        get() = sections.any { it.hasSelection }
}
