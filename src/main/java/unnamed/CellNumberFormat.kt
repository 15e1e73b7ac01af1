package unnamed

/** A cell style's number format code, applied to stored number text. */
class CellNumberFormat(val code: String, val isDate1904: Boolean) {
    /** The formatted number, or null when [raw] is not a number. */
    fun formatText(raw: String): String? =
        raw.trim().toDoubleOrNull()?.let { ExcelNumberFormat.format(code, it, isDate1904) }
}
