package unnamed

import java.io.File

/** The text of each slide, one string a paragraph, for decks PptxSlideReader can't lay out. */
object SlideTextExtractor {
    fun extract(file: File): List<List<String>> =
        when (val preview = OfficeTextExtractor.extract(file.path)) {
            is OfficePreview.Slides -> preview.slides.map { text -> text.split('\n').filter { it.isNotBlank() } }
            else -> emptyList()
        }
}
