package unnamed

/**
 * What the recent files screen shows: the entries (newest first), the ids of the selected ones,
 * and whether a first load or a pull-to-refresh is running.
 */
data class RecentsUiState(
    val loading: Boolean = true,
    val items: List<FileEntry> = emptyList(),
    val selected: Set<String> = emptySet(),
    val refreshing: Boolean = false,
) {
    val selectedIds: Set<String> get() = selected

    /** Selection mode lasts while at least one entry is selected. */
    val selectionMode: Boolean get() = selected.isNotEmpty()
}
