package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A shape of a slide as PptxSlideReader reads it, placed in EMU on the slide. */
sealed class SlideElement {
    abstract val x: Long
    abstract val y: Long
    abstract val width: Long
    abstract val height: Long

    /**
     * A shape with text. [text] is what the editor shows and changes: the paragraphs' texts, one a
     * line (snapshot state, so the editor's fields follow undo and redo). [originalText] is the text the file holds, so a save rewrites only boxes that differ.
     */
    class TextBox(
        override val x: Long,
        override val y: Long,
        override val width: Long,
        override val height: Long,
        val paragraphs: List<Paragraph>,
    ) : SlideElement() {
        var originalText: String = paragraphs.joinToString("\n") { it.text }
        var text: String by mutableStateOf(originalText)

        /** The box's place among the slide part's p:sp elements (document order); -1 if unknown. */
        var shapeIndex: Int = -1
    }

    class Picture(
        override val x: Long,
        override val y: Long,
        override val width: Long,
        override val height: Long,
        val bytes: ByteArray,
    ) : SlideElement()
}
