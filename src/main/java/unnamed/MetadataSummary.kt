package unnamed

/** What the metadata inspector read from one file: its identity, SHA-256 and further fields. */
data class MetadataSummary(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long?,
    val sha256: String?,
    val sha256Omitted: Boolean,
    val privacyNote: String,
    val facts: List<MetadataFact>,
)

/** One labelled field of a metadata summary. */
data class MetadataFact(val label: String, val value: String)
