package unnamed

/**
 * What the home screen shows: storage volumes, recent files, category counts, favourites
 * (entries) and pinned folders (filteredEntries), with the loading flags.
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val volumes: List<VolumeInfo> = emptyList(),
    val recents: List<FileEntry> = emptyList(),
    val categoryCounts: Map<FileCategory, Int> = emptyMap(),
    val entries: List<FileEntry> = emptyList(),
    val filteredEntries: List<FileEntry> = emptyList(),
    val showHidden: Boolean = false,
)
