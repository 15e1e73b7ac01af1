package unnamed

/** Which conditional formats of the table style apply (`w:tblLook`). */
class TableLook(
    val firstRow: Boolean,
    val lastRow: Boolean,
    val firstColumn: Boolean,
    val lastColumn: Boolean,
    val hBand: Boolean,
    val vBand: Boolean,
)
