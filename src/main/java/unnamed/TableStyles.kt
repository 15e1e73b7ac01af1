/*
 * Builds two DrawingML table styles, a plain grid and a medium accent style, by assembling XML
 * text and parsing each into an XNode. Small helpers make the border-line, accent-fill and
 * cell-text fragments. The build functions splice them into a tblStyle element in the drawingml
 * main namespace and pass the text to parseStyle. The two public nodes are lazy, so each style is
 * built and parsed once on first access and that result is reused, even when it is null.
 */
package unnamed

import java.io.ByteArrayInputStream

object TableStyles {

    /**
     * Kotlin lazy is synchronized by default, so concurrent first reads still build once; a null
     * from a failed parse stays cached and is not retried.
     */
    val mediumStyleNode: XNode? by lazy { buildMediumStyle2() }
    val tableGridStyleNode: XNode? by lazy { buildTableGridStyle() }

    @JvmStatic
    fun buildTableGridStyle(): XNode? {
        // 12700 EMU is one point, so all four edges and both inner line sets are 1 pt lines in
        // theme color tx1, and the whole-table text is regular tx1.
        val b = borderLine(12700, "tx1")
        return parseStyle(
            "<a:tblStyle xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" styleId=\"{5940675A-B579-460E-94D1-54222C63F5DA}\">" +
                    "<a:wholeTbl>${textStyle(false, "tx1")}" +
                    "<a:tcStyle><a:tcBdr>" +
                    "<a:left>$b</a:left><a:right>$b</a:right>" +
                    "<a:top>$b</a:top><a:bottom>$b</a:bottom>" +
                    "<a:insideH>$b</a:insideH><a:insideV>$b</a:insideV>" +
                    "</a:tcBdr></a:tcStyle></a:wholeTbl></a:tblStyle>"
        )
    }

    @JvmStatic
    fun buildMediumStyle2(): XNode? {
        // thin is 1 pt and thick is 3 pt (38100 EMU), both in theme color lt1.
        val thin  = borderLine(12700, "lt1")
        val thick = borderLine(38100, "lt1")
        // Cell style shared by the first and last columns: an empty border list with untinted
        // accent1 fill.
        val hdi   = "<a:tcStyle><a:tcBdr/>${accentFill(null)}</a:tcStyle>"
        // The whole table uses accent1 at tint 20000 (20 percent); the first row and column bands
        // use 40000; header rows and columns get bold lt1 text; a 3 pt line runs under the first
        // row and above the last row.
        return parseStyle(
            "<a:tblStyle xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" styleId=\"{5C22544A-7EE6-4342-B048-85BDC9FD1C3A}\">" +
                    "<a:wholeTbl>${textStyle(false, "dk1")}<a:tcStyle><a:tcBdr>" +
                    "<a:left>$thin</a:left><a:right>$thin</a:right>" +
                    "<a:top>$thin</a:top><a:bottom>$thin</a:bottom>" +
                    "<a:insideH>$thin</a:insideH><a:insideV>$thin</a:insideV>" +
                    "</a:tcBdr>${accentFill(20000)}</a:tcStyle></a:wholeTbl>" +
                    "<a:band1H><a:tcStyle><a:tcBdr/>${accentFill(40000)}</a:tcStyle></a:band1H>" +
                    "<a:band1V><a:tcStyle><a:tcBdr/>${accentFill(40000)}</a:tcStyle></a:band1V>" +
                    "<a:lastCol>${textStyle(true, "lt1")}$hdi</a:lastCol>" +
                    "<a:firstCol>${textStyle(true, "lt1")}$hdi</a:firstCol>" +
                    "<a:lastRow>${textStyle(true, "lt1")}" +
                    "<a:tcStyle><a:tcBdr><a:top>$thick</a:top></a:tcBdr>${accentFill(null)}</a:tcStyle></a:lastRow>" +
                    "<a:firstRow>${textStyle(true, "lt1")}" +
                    "<a:tcStyle><a:tcBdr><a:bottom>$thick</a:bottom></a:tcBdr>${accentFill(null)}</a:tcStyle></a:firstRow>" +
                    "</a:tblStyle>"
        )
    }

    /**
     * Tint values are thousandths of a percent; null leaves out the tint element, giving full
     * accent1, while 40000 yields <a:tint val="40000"/>.
     */
    fun accentFill(tint: Int?) =
        "<a:fill><a:solidFill><a:schemeClr val=\"accent1\">" +
                (if (tint != null) "<a:tint val=\"$tint\"/>" else "") +
                "</a:schemeClr></a:solidFill></a:fill>"

    /**
     * borderLine(12700, "tx1") gives a single-compound ln of width 12700 filled with scheme color
     * tx1; w is inserted as given, with no unit conversion.
     */
    fun borderLine(w: Int, color: String) =
        "<a:ln w=\"$w\" cmpd=\"sng\"><a:solidFill><a:schemeClr val=\"$color\"/></a:solidFill></a:ln>"

    // Returns the first element of the parsed style, or null when parsing fails.
    fun parseStyle(xml: String): XNode? = runCatching {
        // Any exception becomes null, including a parse failure or first() on a result with no
        // element children.
        XmlParser.parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
            .elementChildren.first()
    }.getOrNull()

    /**
     * Adds b="on" only when bold; the font is the theme's minor font, and the schemeClr after
     * fontRef sets the text color.
     */
    fun textStyle(bold: Boolean, color: String) =
        "<a:tcTxStyle${if (bold) " b=\"on\"" else ""}>" +
                "<a:fontRef idx=\"minor\"><a:prstClr val=\"black\"/></a:fontRef>" +
                "<a:schemeClr val=\"$color\"/></a:tcTxStyle>"

}
