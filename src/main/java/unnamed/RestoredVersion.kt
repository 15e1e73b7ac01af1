package unnamed

import java.nio.charset.Charset

/**
 * A text file as [TextFileIo.readText] read it: its text, the charset it was decoded with, and
 * whether the editor should wrap its lines.
 */
data class RestoredVersion(val text: String, val charset: Charset, val wordWrap: Boolean)
