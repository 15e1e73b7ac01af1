package unnamed

import org.w3c.dom.Document

/**
 * Maps a cell style index to its number format, read from styles.xml (numFmts + cellXfs).
 * Formats are resolved on first request and cached per style index.
 */
class NumberFormatTable private constructor(
    private val formatIds: List<Int>,
    private val customFormats: Map<Int, String>,
    private val isDate1904: Boolean,
) {

    private val cache = HashMap<Int, CellNumberFormat?>()

    /** Resolved format for a style index, null for General or unknown formats. */
    fun getFormat(styleIndex: Int): CellNumberFormat? {
        // A cached null (General or unknown) fails the ?: check, so such indices are resolved
        // again on each call.
        return cache[styleIndex] ?: run {
            val formatId = formatIds.getOrNull(styleIndex)
            val resolved = formatId?.let { id ->
                val code = customFormats[id] ?: ExcelNumberFormat.builtInFormatCode(id)
                // General, in any letter case, is treated the same as having no format.
                if (code == null || code.equals("General", ignoreCase = true)) null
                else CellNumberFormat(code, isDate1904)
            }
            cache[styleIndex] = resolved
            resolved
        }
    }

    companion object {
        /**
         * Shared instance with no styles; every lookup yields null.
         */
        val EMPTY = NumberFormatTable(emptyList(), emptyMap(), isDate1904 = false)

        /** Parses styles.xml (and the workbook's date system) into a lookup table. */
        fun parse(stylesDocument: Document?, isDate1904: Boolean): NumberFormatTable {
            val doc = stylesDocument ?: return NumberFormatTable(
                emptyList(),
                emptyMap(),
                isDate1904,
            )

            val customFormats = HashMap<Int, String>()
            // Entries with a non-numeric numFmtId are skipped; a repeated id keeps the last
            // formatCode.
            XmlElements.elementsByTag(doc, "numFmt").forEach { custom ->
                custom.getAttribute("numFmtId").toIntOrNull()?.let { id ->
                    customFormats[id] = custom.getAttribute("formatCode")
                }
            }

            // Only the first cellXfs is used; the position of each xf child is its style index.
            val cellXfs = XmlElements.elementsByTag(doc, "cellXfs").firstOrNull()
            val formatIds = cellXfs?.let { container ->
                XmlElements.childElementsByTag(container, "xf")
            }?.map { xf ->
                xf.getAttribute("numFmtId").toIntOrNull() ?: 0
            } ?: emptyList()

            return NumberFormatTable(formatIds, customFormats, isDate1904)
        }
    }
}
