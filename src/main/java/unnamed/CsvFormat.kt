package unnamed

import java.nio.charset.Charset

/** How a CSV file was written, so [CsvCodec.serialize] writes it back the same way. */
data class CsvFormat(
    val delimiter: Char,
    val newline: String,
    val charset: Charset,
    val hasBom: Boolean,
    val quoteAll: Boolean,
    val trailingNewline: Boolean,
)
