/*
 * Renders a table node as HTML, appending an absolutely positioned div that holds a table to the
 * given StringBuilder. writeTable reads the tblPr flags, the tblGrid widths and the rows, resolves
 * the table style, and for each cell that is not a merge continuation asks conditionalRegions
 * which style parts apply. writeCell folds those parts in list order, so later ones override
 * earlier ones, then applies the cell's own tcPr and writes its text, using collectBorder for each
 * border side.
 */
package unnamed

internal object TableRenderer {

    // ── Shared constants ───────────────────────────────────────────────────────

    val defaultStyle = BodyProps(0f, 0f, 0f, 0f, "t", true, null, 0, 1f, 0f, 1, 0f, false)

    // ── Conditional formatting ─────────────────────────────────────────────────

    fun conditionalRegions(
        style: XNode,
        row: Int,
        column: Int,
        rowCount: Int,
        columnCount: Int,
        firstRow: Boolean,
        lastRow: Boolean,
        firstColumn: Boolean,
        lastColumn: Boolean,
        bandRows: Boolean,
        bandColumns: Boolean,
    ): List<Region> {
        // Returns the style parts for one cell in rising precedence: wholeTbl, row band, column
        // band, last and first column, last and first row, then a corner. Each Region keeps the
        // rows and columns its part covers, which writeCell uses to choose outer or inside
        // borders.
        val regions = ArrayList<Region>(6)
        val maxRow = rowCount - 1
        val maxColumn = columnCount - 1

        addRegion(style, regions, "wholeTbl", 0, maxRow, 0, maxColumn)

        // A row is first or last only when its flag is on, and such rows get no band. With
        // firstRow on, bandOffset is 1, so row 1 gives (1 - 1) % 2 = 0, band1H, and row 2 gives
        // band2H; with firstRow off, row 0 is band1H.
        val isFirstRow = firstRow && row == 0
        val isLastRow = lastRow && row == maxRow
        if (bandRows && !isFirstRow && !isLastRow) {
            val bandOffset = if (firstRow) 1 else 0
            addRegion(
                style,
                regions,
                if ((row - bandOffset) % 2 == 0) "band1H" else "band2H",
                row,
                row,
                0,
                maxColumn,
            )
        }

        val isFirstColumn = firstColumn && column == 0
        val isLastColumn = lastColumn && column == maxColumn
        if (bandColumns && !isFirstColumn && !isLastColumn) {
            val bandOffset = if (firstColumn) 1 else 0
            addRegion(
                style,
                regions,
                if ((column - bandOffset) % 2 == 0) "band1V" else "band2V",
                0,
                maxRow,
                column,
                column,
            )
        }

        // Added after the bands so they win over them; firstCol follows lastCol and firstRow
        // follows lastRow, so in a one-column or one-row table the first-side part takes
        // precedence.
        if (isLastColumn) addRegion(style, regions, "lastCol", 0, maxRow, maxColumn, maxColumn)
        if (isFirstColumn) addRegion(style, regions, "firstCol", 0, maxRow, 0, 0)
        if (isLastRow) addRegion(style, regions, "lastRow", maxRow, maxRow, 0, maxColumn)
        if (isFirstRow) addRegion(style, regions, "firstRow", 0, 0, 0, maxColumn)
        if (isFirstRow && isLastColumn) addRegion(style, regions, "neCell", row, row, column, column)
        if (isFirstRow && isFirstColumn) addRegion(style, regions, "nwCell", row, row, column, column)
        if (isLastRow && isLastColumn) addRegion(style, regions, "seCell", row, row, column, column)
        if (isLastRow && isFirstColumn) addRegion(style, regions, "swCell", row, row, column, column)

        return regions
    }

    fun addRegion(
        style: XNode,
        regions: ArrayList<Region>,
        name: String,
        startRow: Int,
        endRow: Int,
        startColumn: Int,
        endColumn: Int,
    ) {
        // Parts the style does not define are skipped.
        val child = style.findChild(name)
        if (child != null) {
            regions += Region(child, startRow, endRow, startColumn, endColumn)
        }
    }

    // ── Table structure ────────────────────────────────────────────────────────

    fun writeTable(
        presentation: PresentationRenderer,
        table: XNode,
        box: Bounds,
        ctx: RenderContext,
        out: StringBuilder,
    ) {
        // Writes nothing when there are no tr rows; otherwise the wrapper div, the table, an
        // optional colgroup and one tr per row.
        val resolver = ctx.drawContext
        val tblPr = table.findChild("tblPr")

        // A missing or blank tableStyleId leaves tableStyle null, so every cell gets an empty
        // region list.
        val styleId = tblPr?.findChild("tableStyleId")?.text?.trim()?.ifEmpty { null }
        val tableStyle = styleId?.let { findTableStyle(presentation, it) }

        val firstRow = ShapeUtils.parseBoolean(tblPr?.getAttribute("firstRow"))
        val lastRow = ShapeUtils.parseBoolean(tblPr?.getAttribute("lastRow"))
        val firstColumn = ShapeUtils.parseBoolean(tblPr?.getAttribute("firstCol"))
        val lastColumn = ShapeUtils.parseBoolean(tblPr?.getAttribute("lastCol"))
        val bandRows = ShapeUtils.parseBoolean(tblPr?.getAttribute("bandRow"))
        val bandColumns = ShapeUtils.parseBoolean(tblPr?.getAttribute("bandCol"))

        val rows = table.findChildren("tr")
        if (rows.isEmpty()) return

        // Widths are converted from EMU to pixels; a missing w counts as 0.
        val columnWidths = table.findChild("tblGrid")?.findChildren("gridCol")
            ?.map { ColorParser.emuToPixels(it.getLongAttribute("w") ?: 0L) }.orEmpty()

        // Takes the larger of the grid column count and the widest row's tc count, so lastCol
        // detection reaches cells beyond the grid; maxOf is safe because empty tables returned
        // above.
        val columnCount = maxOf(columnWidths.size, rows.maxOf { it.findChildren("tc").size })
        val rowCount = rows.size

        // Fits the grid to the box. Example: columns summing to 400 px in a 600 px box give
        // widthScale 1.5, applied to every column width and row height; if either width is 1 px or
        // less, the scale stays 1.
        val slideWidth = columnWidths.sum()
        val widthScale = if (slideWidth > 1f && box.width > 1f) box.width / slideWidth else 1f

        out.append("<div class=\"fy-s\" style=\"left:").append(ColorParser.formatFloat(box.left))
            .append("px;top:").append(ColorParser.formatFloat(box.top))
            .append("px;width:").append(ColorParser.formatFloat(box.width))
            .append("px;height:").append(ColorParser.formatFloat(box.height))
            .append("px;")
        // Rotation is written only when it is not a whole number of turns, so 720 is skipped and
        // -90 is written.
        if (box.rotation % 360f != 0f) {
            out.append("transform:rotate(").append(ColorParser.formatFloat(box.rotation)).append("deg);")
        }
        out.append("\">")

        out.append("<table class=\"fy-t\" style=\"")
        // With no grid or all-zero widths, the table takes the box width.
        if (slideWidth > 0f) {
            out.append("width:").append(ColorParser.formatFloat(slideWidth * widthScale)).append("px;")
        } else {
            out.append("width:").append(ColorParser.formatFloat(box.width)).append("px;")
        }
        val fillPaint = StyleUtils.toPaint(resolver, StyleUtils.findFillChild(tblPr), phClr = ctx.colors.placeholderColor)
        out.append(StyleUtils.paintToCss(fillPaint))
        out.append("\">")

        if (columnWidths.isNotEmpty()) {
            out.append("<colgroup>")
            columnWidths.forEach { out.append("<col style=\"width:").append(ColorParser.formatFloat(it * widthScale)).append("px\">") }
            out.append("</colgroup>")
        }

        rows.forEachIndexed { logicalRow, tr ->
            val rowHeightEmu = tr.getLongAttribute("h") ?: 0L
            // Row heights use the width scale too, keeping proportions; a missing h gives 0 px.
            val rowHeightPx = ColorParser.emuToPixels(rowHeightEmu) * widthScale
            out.append("<tr style=\"height:").append(ColorParser.formatFloat(rowHeightPx)).append("px\">")

            val cells = tr.findChildren("tc")
            // logicalCol counts every tc in the row, merge continuations included, so it matches
            // the grid column; continuation cells write no td because the origin cell's colspan or
            // rowspan covers them.
            cells.forEachIndexed { logicalCol, tc ->
                if (ShapeUtils.parseBoolean(tc.getAttribute("hMerge")) ||
                    ShapeUtils.parseBoolean(tc.getAttribute("vMerge"))
                ) return@forEachIndexed

                // A missing, zero or negative span counts as 1.
                val colSpan = maxOf(tc.getIntAttribute("gridSpan") ?: 1, 1)
                val rowSpan = maxOf(tc.getIntAttribute("rowSpan") ?: 1, 1)

                val regions = if (tableStyle != null) {
                    conditionalRegions(
                        tableStyle, logicalRow, logicalCol,
                        rowCount, columnCount,
                        firstRow, lastRow, firstColumn, lastColumn,
                        bandRows, bandColumns,
                    )
                } else {
                    emptyList()
                }

                // writeCell takes row, lastColumn, lastRow, column in that order. A cell at row 2,
                // column 1 with gridSpan 3 and rowSpan 2 passes 2, 3, 3, 1; its regions come from
                // the origin row and column only.
                writeCell(
                    presentation, tc, logicalRow, logicalCol + colSpan - 1,
                    logicalRow + rowSpan - 1, logicalCol,
                    colSpan, rowSpan,
                    regions, ctx, out,
                )
            }

            out.append("</tr>")
        }

        out.append("</table></div>")
    }

    fun findTableStyle(presentation: PresentationRenderer, id: String): XNode? {
        // The upper-cased id is matched against the presentation's styles first; failing that, one
        // id gives null and so no table style, another gives the built-in grid style, and any
        // other id falls back to the built-in medium style.
        return presentation.tableStyles[id.uppercase()]
            ?: when (id.uppercase()) {
                "{2D5ABB26-0587-4C30-8999-92F81FD0307C}" -> null
                "{5940675A-B579-460E-94D1-54222C63F5DA}" -> TableStyles.instance.tableGridStyle
                else -> TableStyles.instance.mediumStyle
            }
    }

    // ── Cell rendering ─────────────────────────────────────────────────────────

    fun writeCell(
        presentation: PresentationRenderer,
        cell: XNode,
        row: Int,
        lastColumn: Int,
        lastRow: Int,
        column: Int,
        columnSpan: Int,
        rowSpan: Int,
        regions: List<Region>,
        ctx: RenderContext,
        out: StringBuilder,
    ) {
        val resolver = ctx.drawContext

        // Conditional styles: accumulate inherited properties
        var inheritedBold: Boolean? = null
        var inheritedItalic: Boolean? = null
        var inheritedFontFamily: String? = null
        var inheritedColor: Pair<*, *>? = null
        var inheritedBackground: Fill? = null
        // Keyed by side name; a null value is later written as border none, while a side with no
        // key gets no border rule.
        val inheritedBorders = HashMap<String, ChartLine?>(4)

        for (region in regions) {
            val style = region.node.findChild("tcTxStyle")
            if (style != null) {
                // Only on and off change bold or italic; other values keep an earlier region's
                // setting.
                when (style.getAttribute("b")) {
                    "on" -> inheritedBold = true
                    "off" -> inheritedBold = false
                }
                when (style.getAttribute("i")) {
                    "on" -> inheritedItalic = true
                    "off" -> inheritedItalic = false
                }
                style.findChild("font")?.findChild("latin")?.getAttribute("typeface")
                    ?.let { inheritedFontFamily = resolver.theme.fontFamilyCss(it) }
                // fontRef idx major or minor picks the theme's major or minor Latin font, other
                // idx values keep the earlier family; its colour child then replaces the colour.
                style.findChild("fontRef")?.let { fontRef ->
                    inheritedFontFamily = when (fontRef.getAttribute("idx")) {
                        "major" -> resolver.theme.fontFamilyCss("+mj-lt")
                        "minor" -> resolver.theme.fontFamilyCss("+mn-lt")
                        else -> inheritedFontFamily
                    }
                    inheritedColor = resolver.resolve(ColorParser.findFirstMatchingChild(fontRef))
                        ?: inheritedColor
                }
                // A colour directly in tcTxStyle is resolved after the fontRef one, so it wins; a
                // null result keeps the earlier colour.
                inheritedColor = resolver.resolve(ColorParser.findFirstMatchingChild(style))
                    ?: inheritedColor
            }

            // A region without tcStyle still contributes its text settings.
            val tcStyle = region.node.findChild("tcStyle") ?: continue
            tcStyle.findChild("fill")?.let { fill ->
                val fs = StyleUtils.findFillChild(fill)
                // An explicit fill child is preferred over fillRef; the result replaces any
                // earlier region's background.
                inheritedBackground = if (fs != null) {
                    StyleUtils.toPaint(resolver, fs, phClr = ctx.colors.placeholderColor)
                } else {
                    ShapeSvgWriter.resolveFillRef(resolver, fill.findChild("fillRef"))
                }
            }
            tcStyle.findChild("tcBdr")?.let { border ->
                collectBorder(border, inheritedBorders, resolver, "left", if (column == region.startColumn) "left" else "insideV")
                collectBorder(border, inheritedBorders, resolver, "right", if (lastColumn == region.endColumn) "right" else "insideV")
                collectBorder(border, inheritedBorders, resolver, "top", if (row == region.startRow) "top" else "insideH")
                collectBorder(border, inheritedBorders, resolver, "bottom", if (lastRow == region.endRow) "bottom" else "insideH")
            }
        }

        // Per-cell tcPr overrides
        val tcPr = cell.findChild("tcPr")
        val background = StyleUtils.findFillChild(tcPr)
            ?.let { StyleUtils.toPaint(resolver, it, phClr = ctx.colors.placeholderColor) }
            ?: inheritedBackground

        // Same map as inheritedBorders: lnL, lnR, lnT and lnB in tcPr replace the inherited line
        // for their side.
        val borders = inheritedBorders
        for ((key, tag) in listOf("left" to "lnL", "right" to "lnR", "top" to "lnT", "bottom" to "lnB")) {
            val lnNode = tcPr?.findChild(tag)
            if (lnNode != null) {
                borders[key] = StyleUtils.parseStroke(resolver, listOf(lnNode), null)
            }
        }

        out.append("<td")
        if (columnSpan > 1) out.append(" colspan=\"").append(columnSpan).append('"')
        if (rowSpan > 1) out.append(" rowspan=\"").append(rowSpan).append('"')
        out.append(" style=\"padding:")
        // CSS padding order is top, right, bottom, left; each side falls back to its default EMU
        // value when tcPr or the attribute is missing.
        out.append(ColorParser.formatFloat(ColorParser.emuToPixels(tcPr?.getLongAttribute("marT") ?: 45720L)))
            .append("px ")
        out.append(ColorParser.formatFloat(ColorParser.emuToPixels(tcPr?.getLongAttribute("marR") ?: 91440L)))
            .append("px ")
        out.append(ColorParser.formatFloat(ColorParser.emuToPixels(tcPr?.getLongAttribute("marB") ?: 45720L)))
            .append("px ")
        out.append(ColorParser.formatFloat(ColorParser.emuToPixels(tcPr?.getLongAttribute("marL") ?: 91440L)))
            .append("px;")

        val anchor = tcPr?.getAttribute("anchor")
        if (anchor == "ctr") out.append("vertical-align:middle;")
        else if (anchor == "b") out.append("vertical-align:bottom;")

        out.append(StyleUtils.paintToCss(background))

        for ((side, outline) in borders) {
            out.append("border-").append(side).append(':')
            if (outline == null) { out.append("none;"); continue }
            // No dash gives solid, dot and sysDot give dotted, any other dash gives dashed.
            val dash = when (outline.dash) { null -> "solid"; "dot", "sysDot" -> "dotted"; else -> "dashed" }
            out.append(ColorParser.formatFloat(outline.width)).append("px ").append(dash).append(' ')
                .append(ColorParser.toCssColor(outline.color, outline.alpha)).append(';')
        }

        out.append("\"><div class=\"fy-tc\">")
        cell.findChild("txBody")?.let { txBody ->
            val cellSources = ArrayList<TextStyleSource>(5)
            presentation.defaultTextStyle?.let { cellSources.add(TextStyleSource.LstStyleSource(it)) }
            ctx.themedTextStyles?.otherStyle?.let { cellSources.add(TextStyleSource.LstStyleSource(it)) }
            cellSources.add(TextStyleSource.FontRefStyle(inheritedBold, inheritedItalic, inheritedFontFamily, inheritedColor))
            txBody.findChild("lstStyle")?.let { cellSources.add(TextStyleSource.LstStyleSource(it)) }
            ShapeUtils.writeParagraphs(ctx.colors, txBody, cellSources, defaultStyle, out)
        }
        out.append("</div></td>")
    }

    // Reads one side of a tcBdr: an explicit line, or a theme line style referenced by 1-based index
    fun collectBorder(
        border: XNode,
        borders: HashMap<String, ChartLine?>,
        resolver: ColorResolver,
        key: String,
        childName: String,
    ) {
        // Without this side child the map entry is left alone, so an earlier region's line stays.
        val side = border.findChild(childName) ?: return
        val ln = side.findChild("ln")
        val lnRef = side.findChild("lnRef")
        val outline = if (ln != null) {
            StyleUtils.parseStroke(resolver, listOf(ln), null)
        } else {
            if (lnRef == null) return
            // idx 3 reads lineStyles[2]; idx 0 or past the end gives a null ref. The lnRef colour
            // child supplies the placeholder colour for the theme line.
            val ref = lnRef.getIntAttribute("idx")?.let { resolver.theme.lineStyles.getOrNull(it - 1) }
            val phClr = resolver.resolve(ColorParser.findFirstMatchingChild(lnRef))?.first
            StyleUtils.parseStroke(resolver, listOf(ref), phClr)
        }
        // A null stroke is stored too and written as border none.
        borders[key] = outline
    }
}
