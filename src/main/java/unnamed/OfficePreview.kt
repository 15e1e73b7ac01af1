package unnamed

/** What [OfficeTextExtractor] found in an Office file: slide texts, document paragraphs, or nothing usable. */
sealed interface OfficePreview {
    data class Slides(val slides: List<String>) : OfficePreview
    data class Document(val paragraphs: List<String>) : OfficePreview
    data object Unsupported : OfficePreview
}
