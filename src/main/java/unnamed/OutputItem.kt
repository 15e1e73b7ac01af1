package unnamed

import java.io.File

/** One output of a notebook code cell, in the richest form [NotebookReader] could keep. */
sealed interface OutputItem {
    enum class StreamKind { NORMAL, STDERR, ERROR }

    enum class MessageKind { INTERACTIVE, IMAGE_UNAVAILABLE }

    data class TextOutput(val text: String, val stream: StreamKind, val isShortened: Boolean) : OutputItem

    data class LinesOutput(val lines: List<Block>) : OutputItem

    data class MessageOutput(val kind: MessageKind) : OutputItem

    /** An image decoded to [file] in the reader's cache, [width] by [height] pixels. */
    data class ImageOutput(val file: File, val width: Int, val height: Int) : OutputItem
}
