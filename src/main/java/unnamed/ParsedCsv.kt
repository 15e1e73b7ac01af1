package unnamed

/** Result of [CsvCodec.parse]: the rows, the format to write them back in, and whether rows or cells were cut. */
data class ParsedCsv(val rows: List<List<String>>, val format: CsvFormat, val truncated: Boolean)
