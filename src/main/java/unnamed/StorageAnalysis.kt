package unnamed

/** What [StorageRepository.analyze] found under a root: totals per category and the largest files. */
data class StorageAnalysis(
    val totalBytes: Long,
    val bytesByCategory: Map<FileCategory, Long>,
    val countByCategory: Map<FileCategory, Int>,
    val largestFiles: List<FileEntry>,
)
