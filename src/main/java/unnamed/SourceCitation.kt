package unnamed

data class SourceCitation(
    val sourceId: String,
    val sourceName: String,
    val page: Int,
)
