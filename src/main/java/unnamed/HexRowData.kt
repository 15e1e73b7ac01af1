package unnamed

/** One 16-byte row of the hex viewer: its file offset, the hex digits and the ASCII column. */
data class HexRowData(val offset: Long, val hex: String, val ascii: String)
