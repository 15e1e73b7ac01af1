package unnamed

/** Sizes and state of [StorageRepository]'s caches, for the diagnostics screen. */
data class StorageDiagnostics(
    val cachedEntryCount: Int,
    val categoryEntryCount: Int,
    val recentCount: Int,
    val indexedFileCount: Int,
    val indexAgeMillis: Long?,
    val diskCacheBytes: Long,
    val changeVersion: Int,
    val observerRegistered: Boolean,
    val refreshPending: Boolean,
)
