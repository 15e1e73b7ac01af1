package unnamed

/** What an APK's ZIP holds, counted from its entry metadata (nothing is expanded). */
data class ApkArchiveComposition(
    val entryCount: Int,
    val dexFileCount: Int,
    val nativeLibraryCount: Int,
    val resourceEntryCount: Int,
    val assetCount: Int,
    val metadataCount: Int,
    val otherFileCount: Int,
    val nativeAbis: List<String>,
    val uncompressedSize: Long,
    val compressedSize: Long,
    val hasManifest: Boolean,
    val hasResourcesArsc: Boolean,
    val isEntryCountCapped: Boolean,
    val unsafePathCount: Int,
)
