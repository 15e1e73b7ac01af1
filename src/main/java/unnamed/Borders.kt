package unnamed

/** The sides of a paragraph, table or cell border (`w:pBdr`, `w:tblBorders`, `w:tcBorders`); a null side is unset. */
class Borders(
    val top: BorderSide?,
    val left: BorderSide?,
    val bottom: BorderSide?,
    val right: BorderSide?,
    val insideH: BorderSide?,
    val insideV: BorderSide?,
) {
    /** These sides over [lower]: each side set here wins, an unset side comes from [lower]. */
    fun merge(lower: Borders?): Borders {
        if (lower == null) return this
        return Borders(
            top = top ?: lower.top,
            left = left ?: lower.left,
            bottom = bottom ?: lower.bottom,
            right = right ?: lower.right,
            insideH = insideH ?: lower.insideH,
            insideV = insideV ?: lower.insideV,
        )
    }

    fun mergeWith(lower: Borders?): Borders = merge(lower)
}
