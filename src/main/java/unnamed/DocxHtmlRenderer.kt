/*
 * Converts a parsed WordprocessingML body into HTML text. renderNodes walks block elements, sends
 * paragraphs to renderParagraph and tables to renderTable, and renderTable recurses back into
 * renderNodes for each cell's content. A paragraph builds its CSS from style, cell, numbering and
 * direct properties, then passes its children through renderInlineContent and renderRun into an
 * HtmlSpanWriter; each finished segment becomes one div. Complex field state is a stack in
 * doc.fields that handleFieldChar pushes and pops across runs, and hasVisibleRuns reads it to hold
 * back breaks and drawings. Drawings, VML pictures, groups and text boxes become inline HTML
 * strings, and text box content is rendered through renderNodes with a non-editable RelationScope.
 */
@file:JvmName("DocxHtmlRenderer")

package unnamed

import unnamed.ColorParser.cssFontFamily
import unnamed.ColorParser.emuToPoints
import unnamed.ColorParser.escapeXml
import unnamed.ColorParser.findFirstMatchingChild
import unnamed.ColorParser.formatFloat
import unnamed.ColorParser.imageMimeType
import unnamed.ColorParser.resolveColor
import unnamed.ColorParser.toCssColor
import unnamed.ColorParser.toHexColor
import unnamed.ColorParser.twipsToPoints

/**
 * True while a field's instruction is being read or a page number field's result is
 * running, where run content is not written out.
 */
fun hasVisibleRuns(doc: DocxDocumentRenderer): Boolean =
    doc.fields.isNotEmpty() && (doc.fields.any { !it.inResult } || doc.fields.last().pageField != 0)

// ---------------------------------------------------------------
// Block level rendering
// ---------------------------------------------------------------

fun renderNodes(
    doc: DocxDocumentRenderer, nodes: List<XNode>, out: StringBuilder,
    part: RelationScope, cell: CellProps?,
) {
    // Blocks are dispatched by local name, and any other element, such as sectPr, writes nothing.
    // The previous and next siblings given to renderParagraph come from this same list, so
    // contextual spacing only compares paragraphs at the same nesting level.
    for ((index, child) in nodes.withIndex()) {
        when (child.name) {
            "p" -> renderParagraph(doc, child, out, part, cell, nodes.getOrNull(index - 1),
                nodes.getOrNull(index + 1))
            "tbl" -> renderTable(doc, child, out, part)
            "sdt" -> child.findChild("sdtContent")?.let {
                // The same cell properties are passed down, so paragraphs inside a content control
                // in a table cell still inherit the cell's table style formatting.
                renderNodes(doc, it.getElementChildren(), out, part, cell)
            }
            "customXml", "ins", "moveTo", "smartTag" ->
                renderNodes(doc, child.getElementChildren(), out, part, cell)
            "bookmarkStart" -> child.getAttribute("name")?.let {
                // An empty anchor with id "bm-" plus the escaped name; renderInlineContent writes
                // the same markup for bookmarks that appear inside a paragraph.
                out.append("<a class=\"fy-bm\" id=\"bm-").append(escapeXml(it)).append("\"></a>")
            }
            "AlternateContent" -> (child.findChild("Choice") ?: child.findChild("Fallback"))
                ?.let { renderNodes(doc, it.getElementChildren(), out, part, cell) }
        }
    }
}

/**
 * Writes one w:p as one div, or as several divs separated by fy-pb page break divs when its runs
 * contain page breaks, with an optional list label at the start of the first div.
 */
fun renderParagraph(
    doc: DocxDocumentRenderer, p: XNode, out: StringBuilder, part: RelationScope,
    cell: CellProps?, previous: XNode?, next: XNode?,
) {
    // pPr may be absent, and then styleId is null; resolveParagraphProps and parseParagraphProps
    // are handed that null.
    val pPr = p.findChild("pPr")
    val styleId = pPr?.findChild("pStyle")?.getAttribute("val")
    // The style lookup returns both the paragraph properties and the run properties of the
    // paragraph style, and the run half feeds baseRun below.
    val (styleParagraph, styleRun) = doc.styles.resolveParagraphProps(styleId)
    val direct = DocxStyleResolver.parseParagraphProps(pPr, doc.theme)
    val cellParagraph = cell?.paragraphProps ?: ParagraphProperties()
    // Layering as written: style properties over the cell's table style paragraph properties over
    // the document defaults. The receiver of each merge sits on top, the same order used for the
    // numbering level and the direct properties below.
    var effective = styleParagraph
        .merge(cellParagraph.merge(doc.styles.defaultParagraphProps))

    // list numbering: direct numPr first, then the inherited one; numId 0 means no list
    var numId = direct.numId ?: effective.numId
    // A numId of "0" turns numbering off even when the style supplies a list. For example, style
    // numId 3 with direct numId 0 gives null here, so numberedLevel and marker stay null and no
    // label is written.
    if (numId == "0") numId = null
    // The level defaults to 0 when neither the direct nor the inherited properties carry ilvl.
    val level = direct.ilvl ?: effective.ilvl ?: 0
    val numberedLevel = if (numId != null) doc.numbering.level(numId, level) else null
    // the numbering level's paragraph properties sit below the paragraph's own
    numberedLevel?.paragraphProps?.let { effective = it.merge(effective) }
    // Direct paragraph properties go last and on top, so they override numbering, style, cell and
    // default values.
    val paragraph = direct.merge(effective)

    // run properties inherited by every run of this paragraph
    val baseRun = styleRun
        .mergeWith((cell?.runProps ?: RunStyle()).mergeWith(doc.styles.defaultRunProps))
    // the same with the paragraph mark's run properties on top
    val markRun = (direct.runProps ?: RunStyle()).mergeWith(baseRun)

    // The !! cannot fail here because numberedLevel is only non-null when numId was non-null.
    val marker = if (numberedLevel != null) doc.numbering.label(numId!!, level) else null
    val contextual = paragraph.contextualSpacing == true
    // With contextual spacing, space before is dropped when the previous sibling paragraph has the
    // same pStyle id. Two paragraphs with no pStyle also compare equal, since both ids are null.
    // For example, two adjacent "ListParagraph" paragraphs with contextualSpacing get
    // padding-bottom:0 on the first and padding-top:0 on the second.
    val spaceBefore = if (contextual &&
        previous?.name == "p" && styleId == paragraphStyleId(previous)) 0
        else paragraph.spacingBefore ?: 0
    val spaceAfter = if (contextual &&
        next?.name == "p" && styleId == paragraphStyleId(next)) 0
        else paragraph.spacingAfter ?: 0

    // Before and after spacing is always written as padding, even when it is zero, so every
    // paragraph div carries padding-top and padding-bottom.
    val style = StringBuilder(160)
    paragraph.align?.let { style.append("text-align:").append(it).append(';') }
    style.append("padding-top:").append(formatFloat(twipsToPoints(spaceBefore))).append("pt;")
    style.append("padding-bottom:").append(formatFloat(twipsToPoints(spaceAfter))).append("pt;")
    val spacing = paragraph.lineSpacing
    if (spacing != null && spacing > 0) {
        // "exact" and "atLeast" treat lineSpacing as an absolute length in twips. Any other rule
        // treats it as 240ths of a line scaled by 1.17, so 360 becomes 360 / 240 * 1.17 = 1.755 as
        // a unitless line-height.
        when (paragraph.lineRule) {
            "exact", "atLeast" ->
                style.append("line-height:").append(formatFloat(twipsToPoints(spacing))).append("pt;")
            else -> style.append("line-height:")
                .append(formatFloat(spacing / 240f * 1.17f)).append(';')
        }
    } else {
        // unset line spacing: single spacing
        style.append("line-height:").append(formatFloat(1.17f)).append(';')
    }
    // A zero indent, or one that is absent, writes no margin at all.
    paragraph.indentLeft?.takeIf { it != 0 }?.let {
        style.append("margin-left:").append(formatFloat(twipsToPoints(it))).append("pt;")
    }
    paragraph.indentRight?.takeIf { it != 0 }?.let {
        style.append("margin-right:").append(formatFloat(twipsToPoints(it))).append("pt;")
    }
    // A positive hanging indent takes precedence and becomes a negative text-indent. firstLine is
    // only used when hanging is zero or absent, so a paragraph never gets both.
    val hanging = paragraph.hanging ?: 0
    if (hanging > 0) {
        style.append("text-indent:-").append(formatFloat(twipsToPoints(hanging))).append("pt;")
    } else if ((paragraph.firstLine ?: 0) != 0) {
        style.append("text-indent:").append(formatFloat(twipsToPoints(paragraph.firstLine ?: 0))).append("pt;")
    }
    // Paragraph shading becomes the div's background; toHexColor formats the resolved color value.
    paragraph.shading?.let { style.append("background-color:").append(toHexColor(it)).append(';') }
    paragraph.borders?.let { borders ->
        borderCss(borders.top)?.let { style.append("border-top:").append(it).append(';') }
        borderCss(borders.bottom)?.let { style.append("border-bottom:").append(it).append(';') }
        borderCss(borders.left)?.let { style.append("border-left:").append(it).append(';') }
        borderCss(borders.right)?.let { style.append("border-right:").append(it).append(';') }
    }
    // Size and font come from markRun, the paragraph mark's run properties, with 20 half-points
    // (10pt) when no size is set. An empty segment written as <br> takes its line height from
    // these values.
    style.append("font-size:").append(formatFloat((markRun.sizeHalfPt ?: 20) / 2f)).append("pt;")
    style.append("font-family:")
        .append(cssFontFamily(markRun.font ?: doc.theme.defaultFont)).append(';')

    // pageBreakBefore adds one separator div in front of the paragraph's first segment.
    if (paragraph.pageBreakBefore == true) out.append("<div class=\"fy-pb\"></div>")

    // paragraphs of an editable part that hold only plain text runs are marked editable
    val editableParagraph = part.editable && isEmptyParagraph(p)
    // A new writer is created for each paragraph. Text box content is rendered with a
    // RelationScope whose editable flag is false, so its paragraphs are never marked editable.
    val writer = HtmlSpanWriter(doc, editableParagraph)
    // All children are passed, pPr included; renderInlineContent has no branch for pPr, so it
    // writes nothing.
    renderInlineContent(doc, p.getElementChildren(), writer, baseRun, part)

    // The writer yields one string per page break separated piece; renderRun calls startSegment
    // for each w:br of type "page".
    val segments = writer.finishSegments()
    val rtl = paragraph.rtl == true
    for ((segmentIndex, segment) in segments.withIndex()) {
        // Each later segment is preceded by a page break div, so N segments produce N - 1
        // separators.
        if (segmentIndex > 0) out.append("<div class=\"fy-pb\"></div>")
        out.append("<div class=\"fy-p")
        // only a paragraph that was not split by page breaks carries its source index
        if (editableParagraph && segments.size == 1) {
            // data-p carries the paragraph's ordinal only for an editable paragraph that stayed in
            // one segment.
            out.append(" fy-ed\" data-p=\"").append(p.ordinal)
        }
        out.append("\" style=\"").append(style).append('"')
        if (rtl) out.append(" dir=\"rtl\"")
        out.append('>')
        // The label goes into the first segment only, and an empty label string writes nothing.
        if (segmentIndex == 0 && marker != null && marker.isNotEmpty() && numberedLevel != null) {
            // list label, styled from the numbering level's run properties
            val labelRun = numberedLevel.runProps.mergeWith(markRun)
            // The label's run properties are the numbering level's run properties layered over the
            // paragraph mark's, so a level can recolor or resize its label without affecting the
            // text.
            out.append("<span class=\"fy-num\" contenteditable=\"false\" style=\"")
            out.append(runStyle(doc, labelRun))
            // a tab suffix reserves the hanging indent as the label's width
            if (numberedLevel.suffix == "tab" && hanging > 0) {
                // With a tab suffix and a positive hanging indent, the label's span is at least as
                // wide as the hanging indent, which cancels the negative text-indent so the text
                // starts at the indent.
                out.append("min-width:").append(formatFloat(twipsToPoints(hanging))).append("pt;")
            }
            out.append("\">").append(escapeXml(marker))
            // Suffix "nothing" adds nothing after the label. A tab suffix with a positive hanging
            // indent relies on the min-width above. Every other case adds one space, including a
            // tab suffix when hanging is 0.
            if (numberedLevel.suffix != "nothing")
                out.append(if (numberedLevel.suffix == "tab" && hanging > 0) "" else " ")
            out.append("</span>")
        }
        // An empty segment becomes <br> so the div still takes up one line.
        if (segment.isEmpty()) out.append("<br>") else out.append(segment)
        out.append("</div>")
    }
}

/**
 * Returns null for a null node, for a node that is not a paragraph, and for a paragraph without
 * pStyle. Two such nulls match in the contextual spacing comparison.
 */
fun paragraphStyleId(paragraph: XNode?): String? =
    paragraph?.takeIf { it.name == "p" }?.findChild("pPr")?.findChild("pStyle")?.getAttribute("val")

/**
 * True when the paragraph has a source index and holds only visible plain text runs
 * (no page breaks), bookmarks and proofing marks.
 */
fun isEmptyParagraph(p: XNode): Boolean = p.prefix == "w" && p.ordinal >= 0 &&
    p.getElementChildren().all { child ->
        if (child.name == "r") {
            // A run qualifies only when it has no vanish element, every child tag is in
            // RUN_CONTENT_TAGS, and none of its breaks is a page break. A run holding drawing,
            // fldChar, instrText or sym disqualifies the paragraph. Because all() is true on an
            // empty list, a paragraph with no children qualifies if it has a prefix of "w" and a
            // non-negative ordinal.
            val rPr = child.findChild("rPr")
            rPr?.findChild("vanish") == null &&
                child.getElementChildren().none { it.name !in RUN_CONTENT_TAGS || (it.name == "br" && it.getAttribute("type") == "page") }
        } else child.name in RUN_PASSTHROUGH_TAGS
    }

/**
 * RUN_PASSTHROUGH_TAGS and RUN_CONTENT_TAGS are read only by isEmptyParagraph. The first set lists
 * the non-run paragraph children allowed, and the second lists the run children allowed.
 */
val RUN_PASSTHROUGH_TAGS = setOf("pPr", "r", "bookmarkStart", "bookmarkEnd", "proofErr")
val RUN_CONTENT_TAGS = setOf(
    "rPr", "t", "tab", "br", "cr", "lastRenderedPageBreak", "softHyphen", "noBreakHyphen",
)

/**
 * Writes inline content (runs, fields, links, bookmarks and math) through the span writer.
 */
fun renderInlineContent(
    doc: DocxDocumentRenderer, nodes: List<XNode>, writer: HtmlSpanWriter,
    runStyle: RunStyle, part: RelationScope,
) {
    // Inline children are dispatched by name. Elements without a branch, such as pPr, proofErr and
    // bookmarkEnd, write nothing.
    for (child in nodes) {
        when (child.name) {
            "r" -> renderRun(doc, child, writer, runStyle, part)
            "fldSimple" -> {
                // A simple PAGE, NUMPAGES or SECTIONPAGES field writes a placeholder span and
                // skips its cached result runs. Any other simple field renders its result runs as
                // ordinary content.
                val kind = pageFieldKind(child.getAttribute("instr"))
                if (kind != 0) writer.appendHtml(pageNumberHtml(kind))
                else renderInlineContent(doc, child.getElementChildren(), writer, runStyle, part)
            }
            "hyperlink" -> {
                // Only an external relationship gives data-href, so an internal relationship id
                // writes no href. The anchor attribute is read on its own, and a link can carry
                // both attributes.
                val rel = child.getAttribute("id")
                    ?.let { part.relationships[it] }?.takeIf { it.external }?.target
                val anchor = child.getAttribute("anchor")
                val sb = StringBuilder("<span class=\"fy-link\"")
                if (rel != null) sb.append(" data-href=\"").append(escapeXml(rel)).append('"')
                if (anchor != null) sb.append(" data-anchor=\"").append(escapeXml(anchor)).append('"')
                // The link's opening and closing tags go through appendHtml around the nested
                // content. The nested runs inherit the same runStyle, and any character style
                // inside them comes from their own rPr.
                writer.appendHtml(sb.append('>').toString())
                renderInlineContent(doc, child.getElementChildren(), writer, runStyle, part)
                writer.appendHtml("</span>")
            }
            "ins", "smartTag", "bdo", "dir", "moveTo", "customXml" ->
                renderInlineContent(doc, child.getElementChildren(), writer, runStyle, part)
            "sdt" -> child.findChild("sdtContent")?.let {
                renderInlineContent(doc, it.getElementChildren(), writer, runStyle, part)
            }
            "bookmarkStart" -> child.getAttribute("name")?.let {
                writer.appendHtml("<a class=\"fy-bm\" id=\"bm-${escapeXml(it)}\"></a>")
            }
            "oMath", "oMathPara" -> {
                // Math is flattened to the concatenated text of every descendant t element, with
                // no layout; a t element without text counts as empty.
                val text = child.descendants("t").joinToString("") { it.getText() ?: "" }
                writer.appendHtml("<span class=\"fy-math\">${escapeXml(text)}</span>")
            }
            "AlternateContent" -> (child.findChild("Choice") ?: child.findChild("Fallback"))
                ?.let { renderInlineContent(doc, it.getElementChildren(), writer, runStyle, part) }
        }
    }
}

fun renderRun(
    doc: DocxDocumentRenderer, r: XNode, writer: HtmlSpanWriter,
    inherited: RunStyle, part: RelationScope,
) {
    val rPr = r.findChild("rPr")
    val direct = DocxStyleResolver.parseRunProps(rPr, doc.theme)
    // Run properties layer as direct rPr over the resolved rStyle character style over the
    // inherited paragraph, cell and default run properties.
    val style = direct.mergeWith(
        doc.styles.resolveRunProps(
            rPr?.findChild("rStyle")?.getAttribute("val"),
        ).mergeWith(inherited),
    )

    // nextRun is called for every run, hidden ones included, before anything is appended.
    writer.nextRun()

    // A hidden run writes nothing and processes none of its children.
    if (style.hidden == true) return
    val css = runStyle(doc, style)
    for (child in r.getElementChildren()) {
        when (child.name) {
            "t" -> writer.appendStyled(css, child.getText() ?: "")
            "tab", "ptab" -> writer.appendStyled(css, "\t")
            "br" -> {
                // A page break starts a new segment and a column break writes nothing. Any other
                // break becomes <br>, unless hasVisibleRuns reports that a field instruction is
                // being read or a page number field's result is running.
                val type = child.getAttribute("type")
                when {
                    type == "page" -> writer.startSegment()
                    type == "column" -> {}
                    hasVisibleRuns(doc) -> {}
                    else -> writer.appendHtml("<br>")
                }
            }
            "cr" ->
                if (!hasVisibleRuns(doc)) writer.appendHtml("<br>")
            "instrText" -> doc.fields.lastOrNull()?.takeIf { !it.inResult }?.instruction
                ?.append(child.getText())
            "fldChar" -> handleFieldChar(doc, child, writer)
            "softHyphen" -> writer.appendStyled(css, "\u00AD")
            "noBreakHyphen" -> writer.appendStyled(css, "\u2011")
            "sym" -> writer.appendStyled(css, decodeSymbol(child))
            "footnoteReference" -> writeNoteReference(doc, child, doc.footnotes, "footnotes", writer)
            "endnoteReference" -> writeNoteReference(doc, child, doc.endnotes, "endnotes", writer)
            "footnoteRef", "endnoteRef" ->
                if (doc.noteNumber > 0) writer.appendHtml("<sup class=\"fy-fn\">${doc.noteNumber}</sup> ")
            "drawing" ->
                if (!hasVisibleRuns(doc)) renderDrawing(doc, child, writer, part)
            "pict", "object" ->
                if (!hasVisibleRuns(doc)) renderPict(doc, child, writer, part)
            "AlternateContent" -> (child.findChild("Choice") ?: child.findChild("Fallback"))
                ?.getElementChildren()?.forEach { content ->
                    when (content.name) {
                        "drawing" -> renderDrawing(doc, content, writer, part)
                        "pict" -> renderPict(doc, content, writer, part)
                    }
                }
        }
    }
}

/**
 * Tracks complex field state for a w:fldChar and writes page number placeholders
 * for PAGE, NUMPAGES and SECTIONPAGES fields outside of any field instruction.
 */
fun handleFieldChar(doc: DocxDocumentRenderer, node: XNode, writer: HtmlSpanWriter) {
    // An fldChar without fldCharType is ignored. "begin" pushes a new FieldInstruction, so nested
    // fields form a stack, and the innermost field is last in the list.
    when (node.getAttribute("fldCharType") ?: return) {
        "begin" -> doc.fields.add(DocxDocumentRenderer.FieldInstruction())
        "separate" -> {
            // "separate" switches the innermost field to its result and classifies its collected
            // instruction text. A placeholder is written only when no enclosing field is still
            // reading its instruction. For example, a PAGE field nested inside another field's
            // instruction writes nothing here.
            val field = doc.fields.lastOrNull() ?: return
            field.inResult = true
            field.pageField = pageFieldKind(field.instruction?.toString())
            if (field.pageField != 0 && doc.fields.none { !it.inResult })
                writer.appendHtml(pageNumberHtml(field.pageField))
        }
        "end" -> {
            // "end" pops the innermost field. A field that never reached "separate" has no cached
            // result, so a page field of that kind writes its placeholder now. A field that passed
            // "separate" already wrote its placeholder there and is not written again.
            val field = if (doc.fields.isEmpty()) null else doc.fields.removeAt(doc.fields.lastIndex)
            if (field != null && !field.inResult && doc.fields.none { !it.inResult }) {
                val kind = pageFieldKind(field.instruction?.toString())
                if (kind != 0) writer.appendHtml(pageNumberHtml(kind))
            }
        }
    }
}

/** Children named [local], looking through sdt and customXml wrappers. */
fun findNestedChildren(node: XNode, local: String): List<XNode> {
    // Results keep document order, and matches found inside an sdt or customXml wrapper are added
    // at the wrapper's position.
    val result = ArrayList<XNode>()
    for (child in node.getElementChildren()) {
        when (child.name) {
            local -> result.add(child)
            "sdt" -> child.findChild("sdtContent")?.let { result.addAll(findNestedChildren(it, local)) }
            "customXml" -> result.addAll(findNestedChildren(child, local))
        }
    }
    return result
}

// ---------------------------------------------------------------
// Tables
// ---------------------------------------------------------------

private class GridCell(val node: XNode, val row: Int, val gridStart: Int, val colSpan: Int) {
    /**
     * The number of rows this cell covers; vertical merge continuation cells in later rows raise
     * it by one each.
     */
    var rowSpan = 1
    /**
     * Set on continuation cells. They are skipped when cells are written, and they are never
     * chosen as a merge target.
     */
    var merged = false
}

/**
 * Writes a w:tbl as an HTML table in two passes. The first pass places every cell on the grid and
 * resolves vertical merges. The second pass layers conditional style formatting, borders, shading
 * and padding for each cell, then renders the cell's blocks.
 */
fun renderTable(doc: DocxDocumentRenderer, tbl: XNode, out: StringBuilder, part: RelationScope) {
    val tblPr = tbl.findChild("tblPr")
    val table = doc.styles.resolveTableProps(tblPr?.findChild("tblStyle")?.getAttribute("val"))
    val look = parseTableLook(tblPr?.findChild("tblLook"))
    val directBorders = DocxStyleResolver.parseBorders(tblPr?.findChild("tblBorders"), doc.theme)
    // Direct tblBorders are merged with the table style's borders, and the style's borders are
    // used alone when there are no direct borders.
    val borders = directBorders?.merge(table?.borders) ?: table?.borders
    // Cell margins layer the table's own tblCellMar over the style's cellMargins over the
    // readPadding default of 0pt top and bottom and 5.4pt left and right.
    val cellMargins = readPadding(tblPr?.findChild("tblCellMar"),
        readPadding(table?.cellMargins, null))

    // Grid column widths are converted to points, and a gridCol without w counts as 0.
    val grid = tbl.findChild("tblGrid")
        ?.findChildren("gridCol")
        ?.map { twipsToPoints(it.getIntAttribute("w") ?: 0) }
        ?: emptyList()

    val rowNodes = findNestedChildren(tbl, "tr")
    // A table with no rows, including rows hidden in sdt or customXml wrappers that hold none,
    // writes nothing at all.
    if (rowNodes.isEmpty()) return

    // pass 1: parse cells, resolve vertical merges against the correct grid column
    // (which accounts for horizontal spans and skipped cells)
    val rows = ArrayList<List<GridCell>>(rowNodes.size)
    // Starts at the declared grid size and grows when a row's cells reach further than the grid.
    var columnCount = grid.size
    for ((rowIndex, tr) in rowNodes.withIndex()) {
        val trPr = tr.findChild("trPr")
        // gridBefore shifts the row's first cell right by that many grid columns, so later grid
        // positions and vertical merges line up.
        var column = trPr?.findChild("gridBefore")?.getIntAttribute("val") ?: 0
        val rowCells = ArrayList<GridCell>()
        for (tc in findNestedChildren(tr, "tc")) {
            val tcPr = tc.findChild("tcPr")
            // gridSpan below 1 is raised to 1, so every cell advances the column by at least one.
            val span = tcPr?.findChild("gridSpan")?.getIntAttribute("val")?.coerceAtLeast(1) ?: 1
            val cell = GridCell(tc, rowIndex, column, span)
            val vMerge = tcPr?.findChild("vMerge")
            // vMerge with no val, or with any val other than "restart", marks a continuation cell.
            // The search scans rows from the bottom for the first unmerged cell that starts in the
            // same grid column. For example, with a restart at column 2 in row 0 and continuations
            // in rows 1 and 2, row 1 extends the row 0 cell to rowSpan 2. Row 2 skips the merged
            // row 1 cell and extends the row 0 cell to rowSpan 3.
            if (vMerge != null && vMerge.getAttribute("val") != "restart") {
                // continuation cell: extend the nearest cell above that starts in the same grid column
                val above = rows.asReversed().asSequence()
                    .flatMap { it.asSequence() }
                    .firstOrNull { it.gridStart == column && !it.merged }
                // When no cell above starts in this column, the continuation cell is written as an
                // ordinary cell.
                if (above != null) {
                    above.rowSpan++
                    cell.merged = true
                }
            }
            rowCells.add(cell)
            // Advancing by span keeps gridStart accurate for later cells in the row.
            column += span
        }
        columnCount = maxOf(columnCount, column)
        rows.add(rowCells)
    }

    val style = StringBuilder("border-collapse:collapse;")
    val tblW = tblPr?.findChild("tblW")
    // "dxa" widths are used only when positive, and "pct" becomes a percentage. Any other type,
    // "auto" included, falls back to the sum of the grid widths, and with no grid no width is
    // written.
    when (tblW?.getAttribute("type")) {
        "dxa" -> {
            val w = tblW?.getIntAttribute("w") ?: 0
            if (w > 0) style.append("width:").append(formatFloat(twipsToPoints(w))).append("pt;")
        }
        "pct" -> tblW?.getAttribute("w")?.let {
            // without a percent sign the value is in fiftieths of a percent
            val percent = if (it.endsWith("%")) it.removeSuffix("%").toFloatOrNull()
                else it.toFloatOrNull()?.let { value -> value / 50f }
            // Without a percent sign the value is divided by 50, so "5000" gives 100%, while "50%"
            // gives 50%. The result is clamped to 1 to 100, and an unparsable value writes no
            // width.
            percent?.let { value ->
                style.append("width:").append(formatFloat(value.coerceIn(1f, 100f))).append("%;")
            }
        }
        else -> if (grid.isNotEmpty())
            style.append("width:").append(formatFloat(grid.sum())).append("pt;")
    }
    // Center and end alignment use auto margins. With any other alignment, a non-zero tblInd
    // becomes a left margin.
    when (tblPr?.findChild("jc")?.getAttribute("val")) {
        "center" -> style.append("margin-left:auto;margin-right:auto;")
        "end", "right" -> style.append("margin-left:auto;")
        else -> tblPr?.findChild("tblInd")?.getIntAttribute("w")?.takeIf { it != 0 }?.let {
            style.append("margin-left:").append(formatFloat(twipsToPoints(it))).append("pt;")
        }
    }
    // Fixed layout is used only when a grid exists, so the colgroup widths decide the column
    // sizes.
    if (grid.isNotEmpty()) style.append("table-layout:fixed;")

    out.append("<table class=\"fy-tbl\" style=\"").append(style).append("\">")
    if (grid.isNotEmpty()) {
        out.append("<colgroup>")
        grid.forEach { out.append("<col style=\"width:").append(formatFloat(it)).append("pt\">") }
        out.append("</colgroup>")
    }
    out.append("<tbody>")

    // Under firstRow the first row is treated as a header, and horizontal banding counts body rows
    // from after it.
    val headerRows = if (look.firstRow) 1 else 0
    for ((rowIndex, rowCells) in rows.withIndex()) {
        val trPr = rowNodes[rowIndex].findChild("trPr")
        out.append("<tr")
        trPr?.findChild("trHeight")?.let { height ->
            val value = height.getIntAttribute("val") ?: return@let
            if (value > 0) out.append(" style=\"height:").append(formatFloat(twipsToPoints(value))).append("pt\"")
        }
        out.append('>')
        for (cell in rowCells) {
            if (cell.merged) continue
            val tcPr = cell.node.findChild("tcPr")
            val bottomRow = rowIndex + cell.rowSpan - 1

            // conditional table style formatting layers, lowest priority first
            val formats = ArrayList<ConditionalStyle>(4)
            // Layers are added from lowest to highest priority: vertical band, horizontal band,
            // first column, last column, first row, last row. For example, with a header row,
            // bodyRow = rowIndex - 1, so row 1 gets band1Horz, row 2 gets band2Horz and row 3 gets
            // band1Horz again.
            table?.conditionalStyles?.let { styles ->
                val bodyRow = rowIndex - headerRows
                if (look.vBand)
                    // Vertical bands alternate by the cell's starting grid column, so a spanning
                    // cell takes the band of its first column.
                    styles[if (cell.gridStart % 2 == 0) "band1Vert" else "band2Vert"]?.let { formats.add(it) }
                if (look.hBand && bodyRow >= 0)
                    styles[if (bodyRow % 2 == 0) "band1Horz" else "band2Horz"]?.let { formats.add(it) }
                if (look.firstColumn && cell.gridStart == 0) styles["firstCol"]?.let { formats.add(it) }
                // A cell counts as the last column when its span reaches columnCount, even if it
                // starts further left.
                if (look.lastColumn && cell.gridStart + cell.colSpan >= columnCount)
                    styles["lastCol"]?.let { formats.add(it) }
                if (look.firstRow && rowIndex == 0) styles["firstRow"]?.let { formats.add(it) }
                // bottomRow includes the vertical span, so a cell merged down into the last row
                // gets the lastRow format.
                if (look.lastRow && bottomRow == rows.lastIndex) styles["lastRow"]?.let { formats.add(it) }
            }
            // The table style's base paragraph, run and shading values are the bottom layer. Each
            // conditional format in the list goes on top of the previous ones, and a later shading
            // replaces an earlier one.
            var cellParagraph = table?.paragraphProps ?: ParagraphProperties()
            var cellRun = table?.runProps ?: RunStyle()
            var shading = table?.shading
            var formatBorders: Borders? = null
            for (format in formats) {
                cellParagraph = format.paragraphProps.merge(cellParagraph)
                cellRun = format.runProps.mergeWith(cellRun)
                format.shading?.let { shading = it }
                format.borders?.let { formatBorders = it.merge(formatBorders) }
            }
            // The cell's own shd overrides all table style and conditional shading.
            DocxStyleResolver.parseShading(tcPr?.findChild("shd"), doc.theme)
                ?.let { shading = it }

            val cellBorders = DocxStyleResolver.parseBorders(tcPr?.findChild("tcBorders"), doc.theme)
            // For each edge, the cell's own tcBorders wins, then the conditional format's borders,
            // then the table borders: the outer edge for cells on the table's rim and the inside
            // line otherwise. For example, a cell in the second row gets insideH as its top, and
            // the first row gets the table's top border.
            val top = cellBorders?.top ?: formatBorders?.top ?: (if (rowIndex == 0) borders?.top else borders?.insideH)
            val bottom = cellBorders?.bottom ?: formatBorders?.bottom ?: (if (bottomRow == rows.lastIndex) borders?.bottom else borders?.insideH)
            val left = cellBorders?.left ?: formatBorders?.left ?: (if (cell.gridStart == 0) borders?.left else borders?.insideV)
            val right = cellBorders?.right ?: formatBorders?.right ?: (if (cell.gridStart + cell.colSpan >= columnCount) borders?.right else borders?.insideV)

            // The cell's tcMar overrides the table margins edge by edge.
            val margins = readPadding(tcPr?.findChild("tcMar"), cellMargins)

            out.append("<td")
            if (cell.colSpan > 1) out.append(" colspan=\"").append(cell.colSpan).append('"')
            if (cell.rowSpan > 1) out.append(" rowspan=\"").append(cell.rowSpan).append('"')
            out.append(" style=\"")
            out.append("padding:").append(formatFloat(margins.top)).append("pt ")
                .append(formatFloat(margins.right)).append("pt ")
                .append(formatFloat(margins.bottom)).append("pt ")
                .append(formatFloat(margins.left)).append("pt;")
            borderCss(top)?.let { out.append("border-top:").append(it).append(';') }
            borderCss(bottom)?.let { out.append("border-bottom:").append(it).append(';') }
            borderCss(left)?.let { out.append("border-left:").append(it).append(';') }
            borderCss(right)?.let { out.append("border-right:").append(it).append(';') }
            shading?.let { out.append("background-color:").append(toHexColor(it)).append(';') }
            when (tcPr?.findChild("vAlign")?.getAttribute("val")) {
                "center" -> out.append("vertical-align:middle;")
                "bottom" -> out.append("vertical-align:bottom;")
            }
            out.append("\">")
            // CellProps carries the layered conditional paragraph and run properties, and
            // renderParagraph puts them between the paragraph style and the document defaults.
            renderNodes(doc, cell.node.getElementChildren().filter { it.name != "tcPr" }, out,
                part, CellProps(cellParagraph, cellRun))
            out.append("</td>")
        }
        out.append("</tr>")
    }
    out.append("</tbody></table>")
}

// ---------------------------------------------------------------
// Drawings and objects
// ---------------------------------------------------------------

fun renderDrawing(doc: DocxDocumentRenderer, drawing: XNode, writer: HtmlSpanWriter, part: RelationScope) {
    // A drawing with neither inline nor anchor writes nothing. A missing extent gives a size of 0,
    // which leaves room for renderPlaceholder's minimum size.
    val anchorNode = drawing.findChild("inline") ?: drawing.findChild("anchor") ?: return
    val size = anchorNode.findChild("extent")
    val width = emuToPoints(size?.getLongAttribute("cx") ?: 0L)
    val height = emuToPoints(size?.getLongAttribute("cy") ?: 0L)
    // Only anchored drawings get float or block placement; inline drawings get no placement CSS.
    val placement = if (anchorNode.name == "anchor") getFloatStyle(anchorNode) else ""
    val graphic = anchorNode.findChild("graphic")?.findChild("graphicData") ?: return
    val pic = graphic.findChild("pic")
    val shape = graphic.findChild("wsp")
    val group = graphic.findChild("wgp")
    // Checks run in order: picture, shape, group, then any graphicData whose uri mentions chart.
    // Everything else becomes a picture placeholder.
    when {
        pic != null -> writer.appendHtml(renderPicture(doc, pic, width, height, placement, part))
        shape != null -> writer.appendHtml(renderTextBox(doc, shape, width, height, placement, part))
        group != null -> writer.appendHtml(renderGroup(doc, group, width, height, placement, part))
        graphic.getAttribute("uri")?.contains("chart") == true ->
            writer.appendHtml(renderPlaceholder(doc.labels.chart, width, height, placement))
        else -> writer.appendHtml(renderPlaceholder(doc.labels.picture, width, height, placement))
    }
}

/** CSS placement of an anchored drawing, from its wrapping and horizontal position. */
fun getFloatStyle(anchor: XNode): String {
    // Only square, tight and through wrapping let the drawing float beside text; other wrapping
    // produces a block.
    val wrapped = anchor.findChild("wrapSquare") != null || anchor.findChild("wrapTight") != null ||
        anchor.findChild("wrapThrough") != null
    val positionH = anchor.findChild("positionH")
    val align = positionH?.findChild("align")?.getText()?.trim()
    val offset = positionH?.findChild("posOffset")?.getText()?.trim()?.toLongOrNull()
    // An explicit align decides the side. Without one, a horizontal offset of more than 220pt
    // places the drawing right, and a missing or smaller offset places it left.
    val side = when (align) {
        "center" -> "center"
        "inside", "left" -> "left"
        "outside", "right" -> "right"
        else -> if (offset != null && emuToPoints(offset) > 220f) "right" else "left"
    }
    // A wrapped drawing floats to its side. A centered one is never floated and falls through to a
    // centered block.
    if (wrapped && side != "center") {
        return if (side == "left") "float:left;margin:2pt 9pt 6pt 0;" else "float:right;margin:2pt 0 6pt 9pt;"
    }
    return when (side) {
        "center" -> "display:block;margin:6pt auto;"
        "right" -> "display:block;margin:6pt 0 6pt auto;"
        else -> "display:block;margin:6pt 0;"
    }
}

fun renderPict(doc: DocxDocumentRenderer, pict: XNode, writer: HtmlSpanWriter, part: RelationScope) {
    // The first VML shape, or the first rect when there is none, supplies the size. Width and
    // height default to 120pt by 80pt when they are missing.
    val shape = (pict.descendants("shape").firstOrNull() ?: pict.descendants("rect").firstOrNull())
    val sizes = parseCssSizes(shape?.getAttribute("style"))
    val width = sizes["width"] ?: 120f
    val height = sizes["height"] ?: 80f
    val image = pict.descendants("imagedata").firstOrNull()
    // When imagedata exists, the image or a placeholder is written and any text box in the same
    // pict is not rendered.
    if (image != null) {
        val target = image.getAttribute("id")?.let { part.relationships[it] }
            ?.takeIf { !it.external }?.target
        if (target != null && imageMimeType(target) != null) {
            writer.appendHtml(
                "<img class=\"fy-img\" alt=\"\" src=\"${escapeXml(ImageFiles.dataUri(target))}\" " +
                    "style=\"width:${formatFloat(width)}pt;height:${formatFloat(height)}pt\">",
            )
        } else writer.appendHtml(renderPlaceholder(doc.labels.picture, width, height, ""))
        return
    }
    // A pict with neither imagedata nor txbxContent writes nothing.
    val textbox = (pict.descendants("txbxContent").firstOrNull() ?: return)
    val content = StringBuilder()
    renderNodes(doc, textbox.getElementChildren(), content, RelationScope(part.relationships, false), null)
    writer.appendHtml(
        "<span class=\"fy-tb\" style=\"width:${formatFloat(width)}pt;min-height:${formatFloat(height)}pt;" +
            "border:0.75pt solid #000\">$content</span>",
    )
}

/** Reads width and height from a VML style attribute, converted to points. */
fun parseCssSizes(style: String?): Map<String, Float> {
    // A null or blank style gives an empty map, so callers fall back to their defaults.
    if (style == null || style.isBlank()) return emptyMap()
    val sizes = HashMap<String, Float>()
    for (declaration in style.split(';')) {
        val name = declaration.substringBefore(':').trim().lowercase()
        val value = declaration.substringAfter(':', "").trim().lowercase()
        if (name != "width" && name != "height") continue
        // The leading digits, dot and minus sign form the number, and the unit suffix picks the
        // factor. For example, "1.5in" gives 108pt and "20px" gives 15pt. A value without a
        // recognized suffix is taken as points, and a declaration without a leading number is
        // skipped.
        val number = value.takeWhile { it.isDigit() || it == '.' || it == '-' }.toFloatOrNull() ?: continue
        val points = when {
            value.endsWith("in") -> number * 72f
            value.endsWith("cm") -> number * 28.3465f
            value.endsWith("mm") -> number * 2.83465f
            value.endsWith("px") -> number * 0.75f
            value.endsWith("emu") -> number / 12700f
            else -> number
        }
        sizes[name] = points
    }
    return sizes
}

fun renderPicture(
    doc: DocxDocumentRenderer, pic: XNode, widthPt: Float, heightPt: Float,
    placement: String, part: RelationScope,
): String {
    val blipFill = pic.findChild("blipFill")
    val embed = blipFill?.findChild("blip")?.getAttribute("embed")
    val target = embed?.let { part.relationships[it] }?.takeIf { !it.external }?.target
    // Only an internal relationship whose target has a known image type is embedded; anything else
    // becomes a picture placeholder of the same size.
    if (target == null || imageMimeType(target) == null)
        return renderPlaceholder(doc.labels.picture, widthPt, heightPt, placement)
    val dataUri = escapeXml(ImageFiles.dataUri(target))
    val crop = blipFill?.findChild("srcRect")
    // srcRect edges are read as fractions of 100000, so l="25000" crops a quarter off the left.
    val left = (crop?.getIntAttribute("l") ?: 0) / 100000f
    val top = (crop?.getIntAttribute("t") ?: 0) / 100000f
    val right = (crop?.getIntAttribute("r") ?: 0) / 100000f
    val bottom = (crop?.getIntAttribute("b") ?: 0) / 100000f
    if (left == 0f && top == 0f && right == 0f && bottom == 0f)
        return "<img class=\"fy-img\" alt=\"\" src=\"$dataUri\" " +
            "style=\"width:${formatFloat(widthPt)}pt;height:${formatFloat(heightPt)}pt;$placement\">"
    // srcRect crops the source image before it is stretched into the shape.
    val fullWidth = widthPt / (1f - left - right).coerceAtLeast(0.05f)
    val fullHeight = heightPt / (1f - top - bottom).coerceAtLeast(0.05f)
    // The image is scaled up so the uncropped part fills the box, then shifted by the cropped
    // amount. For example, a 100pt width with left 0.25 and right 0.25 gives fullWidth = 100 / 0.5
    // = 200pt and left = -50pt. The 0.05 floor caps the scale at 20 times.
    return "<span class=\"fy-crop\" style=\"width:${formatFloat(widthPt)}pt;height:${formatFloat(heightPt)}pt;" +
        "$placement\"><img alt=\"\" src=\"$dataUri\" style=\"left:${formatFloat(-fullWidth * left)}pt;" +
        "top:${formatFloat(-fullHeight * top)}pt;width:${formatFloat(fullWidth)}pt;" +
        "height:${formatFloat(fullHeight)}pt\"></span>"
}

/**
 * The placeholder is at least 48pt wide and 24pt high. Its line-height equals its height, so a
 * one-line label sits vertically centered.
 */
fun renderPlaceholder(label: String, widthPt: Float, heightPt: Float, placement: String): String {
    val width = widthPt.coerceAtLeast(48f)
    val height = heightPt.coerceAtLeast(24f)
    return "<span class=\"fy-ph\" style=\"width:${formatFloat(width)}pt;height:${formatFloat(height)}pt;" +
        "line-height:${formatFloat(height)}pt;$placement\">${escapeXml(label)}</span>"
}

/**
 * Renders a DrawingML text box shape.
 */
fun renderTextBox(
    doc: DocxDocumentRenderer, wsp: XNode, widthPt: Float, heightPt: Float,
    placement: String, part: RelationScope,
): String {
    // Width is fixed and height is a minimum, so text can grow the box.
    val shapeProperties = wsp.findChild("spPr")
    val css = StringBuilder()
    css.append("width:").append(formatFloat(widthPt)).append("pt;")
        .append("min-height:").append(formatFloat(heightPt)).append("pt;")
    shapeProperties?.findChild("solidFill")?.let { fill ->
        resolveColor(findFirstMatchingChild(fill), doc.theme)
            ?.let { (color, alpha) -> css.append("background:").append(toCssColor(color, alpha)).append(';') }
    }
    shapeProperties?.findChild("ln")?.let { line ->
        if (line.findChild("noFill") == null) {
            // Without a solid line fill the border color falls back to 0, and a line with noFill
            // writes no border.
            val color = resolveColor(findFirstMatchingChild(line.findChild("solidFill")), doc.theme)
                ?.first ?: 0
            // The line width defaults to 9525 EMU, which is 0.75pt at 12700 EMU per point. It is
            // clamped to 0.25pt to 8pt.
            val widthEmu = line.getLongAttribute("w") ?: 9525L
            val border = (widthEmu / 12700f).coerceIn(0.25f, 8f)
            css.append("border:").append(formatFloat(border)).append("pt solid ")
                .append(toHexColor(color)).append(';')
        }
    }
    css.append(placement)
    val content = StringBuilder()
    // Text box content is rendered with a non-editable scope and no cell properties, so it
    // inherits no table formatting.
    wsp.findChild("txbx")?.findChild("txbxContent")?.let {
        renderNodes(doc, it.getElementChildren(), content, RelationScope(part.relationships, false), null)
    }
    return "<span class=\"fy-tb\" style=\"$css\">$content</span>"
}

fun renderGroup(
    doc: DocxDocumentRenderer, group: XNode, widthPt: Float, heightPt: Float,
    placement: String, part: RelationScope,
): String {
    // The group's chOff and chExt define its child coordinate space, and that space is stretched
    // onto the group's rendered size. chExt falls back to 1 and is never below 1, so the scale
    // divisions never divide by zero.
    val groupProperties = group.findChild("grpSpPr")
    val transform = groupProperties?.findChild("xfrm")
    val originX = transform?.findChild("chOff")?.getLongAttribute("x") ?: 0L
    val originY = transform?.findChild("chOff")?.getLongAttribute("y") ?: 0L
    val extentX = (transform?.findChild("chExt")?.getLongAttribute("cx") ?: 1L).coerceAtLeast(1L)
    val extentY = (transform?.findChild("chExt")?.getLongAttribute("cy") ?: 1L).coerceAtLeast(1L)
    // For example, a 100pt wide group whose chExt converts to 200pt has scaleX 0.5, so a child
    // 40pt right of chOff is placed at left 20pt.
    val scaleX = widthPt / emuToPoints(extentX)
    val scaleY = heightPt / emuToPoints(extentY)
    val html = StringBuilder()
    html.append("<span class=\"fy-grp\" style=\"width:").append(formatFloat(widthPt)).append("pt;")
        .append("height:").append(formatFloat(heightPt)).append("pt;").append(placement).append("\">")
    for (child in group.getElementChildren()) {
        // Only pic and wsp children that have an xfrm are drawn; nested groups and other children
        // are skipped.
        val shapeProperties = if (child.name == "pic" || child.name == "wsp") child.findChild("spPr") else null
        val autoShapeTransform = shapeProperties?.findChild("xfrm") ?: continue
        val offset = autoShapeTransform.findChild("off")
        val left = emuToPoints((offset?.getLongAttribute("x") ?: 0L) - originX) * scaleX
        val top = emuToPoints((offset?.getLongAttribute("y") ?: 0L) - originY) * scaleY
        val extent = autoShapeTransform.findChild("ext")
        val itemWidth = emuToPoints(extent?.getLongAttribute("cx") ?: 0L) * scaleX
        val itemHeight = emuToPoints(extent?.getLongAttribute("cy") ?: 0L) * scaleY
        html.append("<span style=\"position:absolute;left:").append(formatFloat(left))
            .append("pt;top:").append(formatFloat(top)).append("pt\">")
            .append(
                if (child.name == "pic") renderPicture(doc, child, itemWidth, itemHeight, "", part)
                else renderTextBox(doc, child, itemWidth, itemHeight, "", part),
            ).append("</span>")
    }
    html.append("</span>")
    return html.toString()
}

// ---------------------------------------------------------------
// Style helpers
// ---------------------------------------------------------------

fun parseTableLook(node: XNode?): TableLook {
    // val is read as hex. With no tblLook at all, the mask 0x04A0 sets firstRow, firstColumn and
    // noVBand, which gives a header row, a first column and horizontal bands but no vertical
    // bands. A tblLook without val starts from 0.
    val mask = node?.getAttribute("val")?.toIntOrNull(16)
        ?: if (node == null) 0x04A0 else 0
    fun flag(attr: String, bit: Int): Boolean =
        node?.getAttribute(attr)?.let { it == "1" || it == "true" } ?: (mask and bit != 0)
    return TableLook(
        firstRow = flag("firstRow", 0x0020),
        lastRow = flag("lastRow", 0x0040),
        firstColumn = flag("firstColumn", 0x0080),
        lastColumn = flag("lastColumn", 0x0100),
        hBand = flag("noHBand", 0x0200).not(),
        vBand = flag("noVBand", 0x0400).not(),
    )
}

fun borderCss(border: BorderSide?): String? {
    if (border == null) return null
    if (border.style == "none") return "none"
    // Word border styles are mapped to the nearest CSS style: compound thick/thin and triple lines
    // become double, any dash variant becomes dashed, and unknown styles become solid.
    val style = when {
        border.style == "double" || border.style.startsWith("thinThick") ||
            border.style.startsWith("thickThin") || border.style == "triple" -> "double"
        border.style == "dotted" -> "dotted"
        border.style.contains("dash", ignoreCase = true) || border.style == "dotDash" ||
            border.style == "dotDotDash" -> "dashed"
        border.style == "inset" -> "inset"
        border.style == "outset" -> "outset"
        else -> "solid"
    }
    // double borders are drawn at three times their width, at least 2.25pt
    val width = if (style == "double") maxOf(border.width * 3f, 2.25f) else border.width
    // A double border is drawn at three times its width and at least 2.25pt, so 0.5pt gives 2.25pt
    // and 1pt gives 3pt. A missing color gives black.
    return "${formatFloat(width)}pt $style ${border.color?.let { toHexColor(it) } ?: "#000"}"
}

fun readPadding(node: XNode?, fallback: EdgeInsets?): EdgeInsets {
    // When neither node nor fallback supplies an edge, the edge uses this default.
    val base = fallback ?: EdgeInsets(0f, 5.4f, 0f, 5.4f) // no top/bottom margin, 5.4pt left/right
    // Each edge tries its names in order, so "end" is used only when "right" is absent and "start"
    // only when "left" is absent.
    fun width(vararg names: String): Float? {
        for (name in names) {
            val value = node?.findChild(name)?.getIntAttribute("w")
            if (value != null) return twipsToPoints(value)
        }
        return null
    }
    return EdgeInsets(
        top = width("top") ?: base.top,
        right = width("right", "end") ?: base.right,
        bottom = width("bottom") ?: base.bottom,
        left = width("left", "start") ?: base.left,
    )
}

fun writeNoteReference(
    doc: DocxDocumentRenderer, node: XNode, numbers: LinkedHashMap<String, Int>, kind: String,
    writer: HtmlSpanWriter,
) {
    val id = node.getAttribute("id") ?: return
    // Each note id gets a number at its first reference, in order of appearance, and a repeated
    // reference reuses it. For example, the second distinct footnote gives data-note
    // "fn-footnotes-2".
    val sequence = numbers.getOrPut(id) { numbers.size + 1 }
    writer.appendHtml(
        "<sup class=\"fy-fnref\" data-note=\"fn-$kind-$sequence\">$sequence</sup>",
    )
}

/** Decodes a w:sym reference to text, mapping Symbol font codes to Unicode. */
fun decodeSymbol(sym: XNode): String {
    // A char attribute that is missing or not hex gives an empty string.
    val code = sym.getAttribute("char")?.toIntOrNull(16) ?: return ""
    val font = sym.getAttribute("font")?.lowercase() ?: ""
    // codes in the private use range F000-F0FF stand for the font's 8-bit code
    val symbolCode = if (code in 0xF000..0xF0FF) code - 0xF000 else code
    // Codes from F000 to F0FF are reduced to their low byte before the SYMBOL_CHARS lookup, so the
    // raw and the F0-prefixed forms of a Symbol code both match.
    if ("symbol" in font) {
        val mapped = SYMBOL_CHARS[symbolCode]
        if (mapped != null) return mapped.toString()
    }
    // Wingdings and webdings codes, and any F0xx code not found in the Symbol table, go to
    // symbolCharToString with the unreduced code.
    if ("wingdings" in font || "webdings" in font || code in 0xF000..0xF0FF)
        return DocxStyleResolver.symbolCharToString(code.toChar().toString())
    // Any other code is used as a Unicode code point, and an invalid one gives an empty string
    // instead of an exception.
    return runCatching { String(Character.toChars(code)) }.getOrDefault("")
}

fun pageFieldKind(instruction: String?): Int {
    // Returns 1 for PAGE, 2 for NUMPAGES or SECTIONPAGES, and 0 otherwise, after trimming and
    // uppercasing. For example, "PAGE \* MERGEFORMAT" gives 1, "PAGEREF _Toc1" gives 0, and null
    // gives 0.
    val text = instruction?.trim()?.uppercase() ?: return 0
    return when {
        text.startsWith("PAGE") && !text.startsWith("PAGEREF") -> 1
        text.startsWith("NUMPAGES") || text.startsWith("SECTIONPAGES") -> 2
        else -> 0
    }
}

/**
 * Kind 1 gives an empty page number span; every other kind gives an empty page total span.
 */
fun pageNumberHtml(kind: Int): String =
    if (kind == 1) "<span class=\"fy-pgnum\"></span>" else "<span class=\"fy-pgtotal\"></span>"

/**
 * Builds the inline CSS for one run; renderRun calls it once per run and the list label calls it
 * once per paragraph.
 */
fun runStyle(doc: DocxDocumentRenderer, run: RunStyle): String {
    val css = StringBuilder(112)
    css.append("font-family:")
        .append(cssFontFamily(run.font ?: doc.theme.defaultFont ?: "Times New Roman")).append(';')
    // Size defaults to 20 half-points. Superscript or subscript shrinks it to 65%, so 24
    // half-points becomes 12pt and then 7.8pt. Any vertical align value other than "superscript"
    // is written as sub.
    var size = (run.sizeHalfPt ?: 20) / 2f
    if (run.verticalAlign != null) {
        css.append("vertical-align:").append(if (run.verticalAlign == "superscript") "super" else "sub").append(';')
        size *= 0.65f
    }
    css.append("font-size:").append(formatFloat(size)).append("pt;")
    if (run.bold == true) css.append("font-weight:700;")
    if (run.italic == true) css.append("font-style:italic;")
    // The underline values "none" and "0" count as no underline. When both apply, the decoration
    // line lists underline and line-through together. The decoration style comes from the
    // underline kind only.
    val underline = run.underline?.takeIf { it != "none" && it != "0" }
    if (underline != null || run.strike == true) {
        css.append("text-decoration-line:")
        if (underline != null) css.append("underline ")
        if (run.strike == true) css.append("line-through")
        css.append(';')
        val decorationStyle = when {
            underline == null -> null
            underline.contains("double", ignoreCase = true) -> "double"
            underline.contains("dot", ignoreCase = true) -> "dotted"
            underline.contains("dash", ignoreCase = true) -> "dashed"
            underline.contains("wav", ignoreCase = true) -> "wavy"
            else -> null
        }
        decorationStyle?.let { css.append("text-decoration-style:").append(it).append(';') }
    }
    // Highlight takes precedence over shading for the background color.
    run.color?.let { css.append("color:").append(toHexColor(it)).append(';') }
    (run.highlight ?: run.shading)?.let { css.append("background-color:").append(toHexColor(it)).append(';') }
    if (run.caps == true) css.append("text-transform:uppercase;")
    if (run.smallCaps == true) css.append("font-variant:small-caps;")
    run.spacing?.takeIf { it != 0 }?.let {
        css.append("letter-spacing:").append(formatFloat(twipsToPoints(it))).append("pt;")
    }
    return css.toString()
}

// Symbol font character codes mapped to their Unicode characters.
val SYMBOL_CHARS: Map<Int, Char> = buildMap {
    // Each Symbol code from a to z and from A to Z is mapped by position to the character at the
    // same index of these two strings; the fixed puts below add the other codes.
    val greekLower = "αβχδεφγηιϕκλμνοπθρστυϖωξψζ"
    val greekUpper = "ΑΒΧΔΕΦΓΗΙϑΚΛΜΝΟΠΘΡΣΤΥςΩΞΨΖ"
    for (i in 0..25) {
        put('a'.code + i, greekLower[i])
        put('A'.code + i, greekUpper[i])
    }
    put(0xB1, '\u00B1'); put(0xB4, '\u00D7'); put(0xB8, '\u00F7')
    put(0xA3, '\u2264'); put(0xB3, '\u2265'); put(0xB9, '\u2260'); put(0xBB, '\u2248')
    put(0xA5, '\u221E'); put(0xAE, '\u2192'); put(0xAC, '\u2190'); put(0xAD, '\u2191'); put(0xAF, '\u2193')
    put(0xD6, '\u221A'); put(0xE5, '\u2211'); put(0xF2, '\u222B')
    put(0xB7, '\u2022'); put(0xB0, '\u00B0'); put(0xA2, '\u2032'); put(0xB2, '\u2033')
    put(0xB6, '\u2202'); put(0xD1, '\u2207'); put(0xCE, '\u2208'); put(0xC7, '\u2229'); put(0xC8, '\u222A')
    put(0xDE, '\u21D2'); put(0xDB, '\u21D4'); put(0x22, '\u2200'); put(0x24, '\u2203'); put(0xA0, '\u20AC')
}
