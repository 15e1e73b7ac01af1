package unnamed

/** What the PDF viewer's Info dialog shows; text fields are null when the document lacks them. */
data class PdfInfo(
    val title: String?,
    val author: String?,
    val subject: String?,
    val keywords: String?,
    val creator: String?,
    val producer: String?,
    val created: String?,
    val modified: String?,
    val pageCount: Int,
    val fileSizeBytes: Long,
    val encrypted: Boolean,
    val firstPageSize: String?,
)
