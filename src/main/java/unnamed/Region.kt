package unnamed

/** A table style part (wholeTbl, band1H, firstRow...) and the cell range it covers. */
class Region(val node: XNode, val startRow: Int, val endRow: Int, val startColumn: Int, val endColumn: Int)
