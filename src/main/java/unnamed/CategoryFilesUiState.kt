package unnamed

/**
 * What a category list shows: the category's files sorted and grouped, the folder rows (when
 * [showHidden] turns the folder view on), the folder [query] the list is narrowed to (null for the
 * whole category), and the selection.
 */
data class CategoryFilesUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val files: List<FileEntry> = emptyList(),
    val groups: List<EntryGroup> = emptyList(),
    val folders: List<FolderItem> = emptyList(),
    val query: String? = null,
    val sort: FileSort = FileSort(field = SortField.DATE_MODIFIED, direction = SortDirection.DESC, foldersFirst = false),
    val grouping: Grouping = Grouping.NONE,
    val showHidden: Boolean = false,
    val selected: Set<String> = emptySet(),
) {
    val selectionMode: Boolean get() = selected.isNotEmpty()
}
