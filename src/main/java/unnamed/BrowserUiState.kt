package unnamed

/** What the browser shows for one folder: its entries, grouped and sorted, and the selection. */
data class BrowserUiState(
    val path: String,
    val items: List<FileEntry> = emptyList(),
    val groups: List<EntryGroup> = emptyList(),
    val selected: Set<String> = emptySet(),
    val loading: Boolean = true,
    val complete: Boolean = false,
    val error: String? = null,
    val truncated: Boolean = false,
    val hasMore: Boolean = false,
    val viewMode: DefaultView = DefaultView.LIST,
    val sort: FileSort = FileSort(),
    val grouping: Grouping = Grouping.NONE,
    val showHidden: Boolean = false,
    val useRecycleBin: Boolean = true,
    val showThumbnails: Boolean = true,
    val bookmarksMenu: Boolean = false,
) {
    val isSelectionMode: Boolean get() = selected.isNotEmpty()
}
