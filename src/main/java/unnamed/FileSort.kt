package unnamed

/** A listing's sort order: the field, its direction and whether folders come first. */
data class FileSort(
    val field: SortField = SortField.NAME,
    val direction: SortDirection = SortDirection.ASC,
    val foldersFirst: Boolean = true,
)
