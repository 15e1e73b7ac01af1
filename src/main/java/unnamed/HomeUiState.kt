package unnamed

/**
 * What the home screen shows: storage volumes, recent files, category counts, favourites
 * (favorites) and pinned folders (pinnedFolders), with the loading flags.
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val volumes: List<VolumeInfo> = emptyList(),
    val recents: List<FileEntry> = emptyList(),
    val categoryCounts: Map<FileCategory, Int> = emptyMap(),
    val favorites: List<FileEntry> = emptyList(),
    val pinnedFolders: List<FileEntry> = emptyList(),
    val hasStorageAccess: Boolean = false,
)
