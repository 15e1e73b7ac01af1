/*
 * Loads an .xlsx archive into per-sheet table models and writes edited sheets back into a copy of
 * the archive. read maps workbook relationship ids to part paths and loads shared strings and
 * number formats. It then parses each worksheet into rows of cells and keeps each parsed sheet
 * Document, keyed by part path. save re-parses a copy of each dirty sheet's stored document,
 * rebuilds its sheetData from the model, sets fullCalcOnLoad in workbook.xml and drops
 * calcChain.xml with its references. It then passes the replaced and removed entries to
 * ZipArchiveRewriter in a single rewrite.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.math.abs
import kotlin.math.max
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * documents is the only state carried from read to save, keyed by resolved part paths such as
 * "xl/worksheets/sheet1.xml"; a sheet with no entry here can't be written back.
 */
class Workbook private constructor(
    val sheets: List<TableModel>,
    private val documents: Map<String, Document>,
) {
    companion object {
        /**
         * Opens the archive and parses xl/workbook.xml, discarding the result, so it only throws
         * when that entry is absent or unparseable; save passes it as the verify callback.
         */
        private fun readWorkbookXml(file: File) {
            ZipFile(file).use { zip ->
                val workbookBytes = zip.getInputStream(zip.getEntry("xl/workbook.xml")).use { it.readBytes() }
                parseXml(workbookBytes)
            }
        }

        /**
         * Relationships are resolved before the sheet loop because each sheet element names its
         * part only through a relationship id.
         */
        fun read(file: File): Workbook {
            ZipFile(file).use { zip ->
                val workbookBytes = readEntry(zip, "xl/workbook.xml") ?: error("Not an Excel workbook.")
                val workbook = parseXml(workbookBytes)
                val relBytes = readEntry(zip, "xl/_rels/workbook.xml.rels") ?: error("The workbook is incomplete.")
                val rels = parseXml(relBytes)
                val relTargets = HashMap<String, String>()
                for (relationship in descendants(rels, "Relationship")) {
                    val id = relationship.getAttribute("Id")
                    // Targets resolve against "xl/", so "worksheets/sheet1.xml" becomes
                    // "xl/worksheets/sheet1.xml"; with duplicate Ids the last one wins.
                    relTargets[id] = resolveRelative("xl/", relationship.getAttribute("Target"))
                }
                // Without a shared strings part the list is empty, and "s" cells then show their
                // raw index text (see readCell).
                val shared = readEntry(zip, "xl/sharedStrings.xml")?.let { readSharedStrings(parseXml(it)) } ?: emptyList()
                // The first relationship whose Type ends in "/styles" decides the styles part;
                // without one, the conventional path is tried.
                val stylesTarget = descendants(rels, "Relationship")
                    .firstOrNull { it.getAttribute("Type").endsWith("/styles") }
                    ?.let { resolveRelative("xl/", it.getAttribute("Target")) }
                    ?: "xl/styles.xml"
                // date1904 counts only as "1" or "true" in any case; a missing attribute reads as
                // an empty string and gives false.
                val use1904 = descendants(workbook, "workbookPr").firstOrNull()?.getAttribute("date1904")
                    ?.let { it == "1" || it.equals("true", ignoreCase = true) } ?: false
                // Any exception while parsing or interpreting the styles part is swallowed and
                // EMPTY used instead, so bad formatting data never stops the load.
                val numberFormats = runCatching {
                    NumberFormatTable.parse(readEntry(zip, stylesTarget)?.let { parseXml(it) }, use1904)
                }.getOrDefault(NumberFormatTable.EMPTY)
                val sheets = ArrayList<TableModel>()
                val documents = HashMap<String, Document>()
                for (sheetElement in descendants(workbook, "sheet")) {
                    // sheets.size counts sheets added so far, including too-big placeholders but
                    // not skipped sheets, so if the first sheet is skipped an unnamed second sheet
                    // becomes "Sheet1".
                    val name = sheetElement.getAttribute("name").ifEmpty { "Sheet${sheets.size + 1}" }
                    // The namespaced lookup is tried first; the literal qualified name "r:id" is
                    // the fallback when it comes back empty.
                    var relationId = sheetElement.getAttributeNS(
                        "http://schemas.openxmlformats.org/officeDocument/2006/relationships",
                        "id",
                    )
                    if (relationId.isEmpty()) {
                        relationId = sheetElement.getAttribute("r:id")
                    }
                    // Sheets whose id has no relationship, or whose part is missing from the
                    // archive, are left out silently, so list positions need not match the
                    // workbook's sheet order.
                    val part = relTargets[relationId] ?: continue
                    val entry = zip.getEntry(part) ?: continue
                    // 20 * 1024 * 1024 is 20,971,520 bytes of uncompressed size. A larger sheet
                    // becomes an empty one-column placeholder marked "too_big", and no document is
                    // stored for it.
                    if (entry.size > 20 * 1024 * 1024) {
                        sheets.add(TableModel(name, part, ArrayList(), ArrayList(), 1, "too_big"))
                        continue
                    }
                    val document = parseXml(zip.getInputStream(entry).use { it.readBytes() })
                    documents[part] = document
                    sheets.add(readSheet(name, part, document, shared, numberFormats))
                }
                if (sheets.isEmpty()) error("This workbook has no sheets.")
                return Workbook(sheets, documents)
            }
        }

        private fun descendants(node: Node, localName: String): List<Element> = XmlElements.elementsByTag(node, localName)

        private fun childrenNamed(element: Element, localName: String): List<Element> =
            XmlElements.childElementsByTag(element, localName)

        private fun children(element: Element): List<Element> = XmlElements.childElements(element)

        /**
         * Every part is read fully into memory before parsing.
         */
        private fun parseXml(bytes: ByteArray): Document =
            XmlElements.documentBuilder().parse(ByteArrayInputStream(bytes))

        private fun readEntry(zip: ZipFile, name: String): ByteArray? {
            val entry = zip.getEntry(name) ?: return null
            return zip.getInputStream(entry).use { it.readBytes() }
        }

        /**
         * Segments are joined and normalised: "" and "." are dropped, and ".." pops one segment
         * but never above the root. For example, "xl/" + "../customXml/item1.xml" gives
         * "customXml/item1.xml". A target starting with "/" only loses that slash, so
         * "/xl/styles.xml" gives "xl/styles.xml".
         */
        private fun resolveRelative(base: String, target: String): String {
            if (target.startsWith("/")) return target.removePrefix("/")
            val out = ArrayList<String>()
            for (part in (base + target).split('/')) {
                when (part) {
                    "", "." -> Unit
                    ".." -> if (out.isNotEmpty()) out.removeAt(out.size - 1)
                    else -> out.add(part)
                }
            }
            return out.joinToString("/")
        }

        /**
         * A plain t child wins; otherwise the t text of each r run is joined in order, so rich
         * text reads as one string with its formatting dropped.
         */
        private fun readSharedString(si: Element): String {
            val direct = childrenNamed(si, "t").firstOrNull()
            if (direct != null) return direct.textContent
            return childrenNamed(si, "r").joinToString("") { richText(it) }
        }

        private fun readSharedStrings(doc: Document): List<String> {
            // List position is the shared-string index that "s" cells store in their v element.
            return descendants(doc, "si").map { readSharedString(it) }
        }

        private fun richText(element: Element): String {
            return childrenNamed(element, "t").joinToString("") { textOf(it) }
        }

        private fun textOf(element: Element): String {
            return element.textContent
        }

        /**
         * Builds two strings per cell: shown is the display text, and value is the text used for
         * editing and writing back.
         */
        private fun readCell(element: Element, shared: List<String>, numbers: NumberFormatTable): Cell {
            val type = element.getAttribute("t")
            val formula = childrenNamed(element, "f").firstOrNull()?.textContent ?: ""
            val raw = childrenNamed(element, "v").firstOrNull()?.textContent ?: ""
            val format = element.getAttribute("s").toIntOrNull()?.let { numbers.getFormat(it) }
            // Only cells with no type or type "n" and a non-blank v count as numeric, so a cached
            // string formula result (t="str") stays text.
            val numeric = (type.isEmpty() || type == "n") && raw.isNotBlank()
            val shown = when (type) {
                "s" -> shared.getOrNull(raw.trim().toIntOrNull() ?: -1) ?: raw
                "inlineStr" -> childrenNamed(element, "is").firstOrNull()?.let { readSharedString(it) } ?: ""
                "b" -> if (raw.trim() == "1") "TRUE" else "FALSE"
                else -> if (numeric) {
                    // A style format takes priority. Otherwise the number gets General formatting,
                    // where the abs check rejects NaN and infinities, so "1e400", which parses to
                    // Infinity, is shown raw.
                    format?.formatText(raw) ?: raw.trim().toDoubleOrNull()
                        ?.takeIf { abs(it) <= Double.MAX_VALUE }
                        ?.let { ExcelNumberFormat.formatGeneral(it) } ?: raw
                } else {
                    raw
                }
            }
            // Formula cells keep "=" plus their formula, and numeric cells keep the stored number
            // so display formatting loses no precision on edit.
            val value = when {
                formula.isNotEmpty() -> "=$formula"
                numeric -> raw
                else -> shown
            }
            return Cell(shown, value, element, numberFormat = format, numeric = numeric)
        }

        /**
         * Row r attributes are 1-based; a row without r takes the index after the previous row,
         * and a cell without r takes the column after the previous cell.
         */
        private fun readSheet(
            name: String,
            part: String,
            doc: Document,
            shared: List<String>,
            numbers: NumberFormatTable,
        ): TableModel {
            val rows = ArrayList<MutableList<Cell?>>()
            val origins = ArrayList<Element?>()
            var cols = 1
            var truncated = false
            var rIdx = 0
            for (row in descendants(doc, "row")) {
                // Rows r="1", unnumbered, r="5" land at indexes 0, 1 and 4.
                row.getAttribute("r").toIntOrNull()?.let { rIdx = it - 1 }
                // Rows from 20000 on and columns from 256 on are dropped and the sheet is marked truncated.
                if (rIdx >= 20000) {
                    truncated = true
                    // The index still advances so that later unnumbered rows keep counting past
                    // the limit.
                    rIdx++
                    continue
                }
                // Gap rows get empty lists and null origins so that list position always equals
                // row index.
                while (rows.size <= rIdx) {
                    rows.add(ArrayList())
                    origins.add(null)
                }
                // A repeated row number replaces the origin but adds its cells to the same list.
                origins[rIdx] = row
                val cells = rows[rIdx]
                var cIdx = 0
                for (cell in childrenNamed(row, "c")) {
                    val cRef = cell.getAttribute("r")
                    // Only the leading letters of a reference such as "AB12" set the column.
                    if (cRef.isNotEmpty()) cIdx = ColumnNames.toIndex(cRef.takeWhile { it.isLetter() })
                    val nextCol = cIdx + 1
                    // Out-of-range columns still move the counter, so the next unnumbered cell
                    // follows them.
                    if (cIdx !in 0..255) {
                        truncated = true
                        cIdx = nextCol
                        continue
                    }
                    while (cells.size <= cIdx) {
                        cells.add(null)
                    }
                    cells[cIdx] = readCell(cell, shared, numbers)
                    // cols is the widest kept row across the sheet and never drops below 1.
                    if (nextCol > cols) cols = nextCol
                    cIdx = nextCol
                }
                rIdx++
            }
            return TableModel(name, part, rows, origins, cols, if (truncated) "truncated" else null)
        }
    }

    /**
     * All replacements and removals are gathered first and applied in one rewrite. Dirty flags are
     * cleared only after rewrite returns, so they stay set if it throws.
     */
    suspend fun save(source: File, target: File, beforeReplace: suspend () -> Unit) {
        val replaced = HashMap<String, ByteArray>()
        val removed = HashSet<String>()
        for (sheet in sheets) {
            // Clean sheets, read-only sheets, and parts without a stored document are not
            // rewritten.
            if (!sheet.dirty || sheet.readOnlyReason != null) continue
            val part = sheet.partPath ?: continue
            // A fresh copy, so the stored document keeps its unshifted merge refs; Android's DOM can't clone a Document.
            val doc = parseXml(serialize(documents[part] ?: continue))
            writeSheetData(sheet, doc)
            replaced[part] = serialize(doc)
        }

        // Ask Excel to recalculate all formulas when it opens the workbook.
        ZipFile(source).use { zip ->
            val workbookBytes = zip.getInputStream(zip.getEntry("xl/workbook.xml")).use { it.readBytes() }
            // workbook.xml comes from the source archive because no workbook Document is kept
            // after read.
            val workbook = parseXml(workbookBytes)
            addFullCalcOnLoad(workbook)
            replaced["xl/workbook.xml"] = serialize(workbook)

            // Remove calcChain.xml together with its relationship and content-type override.
            if (zip.getEntry("xl/calcChain.xml") != null) {
                removed.add("xl/calcChain.xml")
                zip.getEntry("xl/_rels/workbook.xml.rels")?.let { entry ->
                    val rels = parseXml(zip.getInputStream(entry).use { it.readBytes() })
                    // Every relationship whose Target ends in calcChain.xml is removed, and the
                    // rels part is rewritten whenever calcChain.xml exists, even if nothing
                    // matched.
                    descendants(rels, "Relationship")
                        .filter { it.getAttribute("Target").endsWith("calcChain.xml") }
                        .forEach { it.parentNode.removeChild(it) }
                    replaced[entry.name] = serialize(rels)
                }
                zip.getEntry("[Content_Types].xml")?.let { entry ->
                    val types = parseXml(zip.getInputStream(entry).use { it.readBytes() })
                    descendants(types, "Override")
                        .filter { it.getAttribute("PartName").endsWith("calcChain.xml") }
                        .forEach { it.parentNode.removeChild(it) }
                    replaced[entry.name] = serialize(types)
                }
            }
        }

        ZipArchiveRewriter.rewrite(
            source,
            target,
            replaced,
            removed,
            verify = { readWorkbookXml(it) },
            beforeReplace = beforeReplace,
        )
        sheets.forEach { it.dirty = false }
    }

    /**
     * The first calcPr in document order just gets the attribute. Otherwise a new one is created
     * with the root's prefix, so it serialises in the same namespace form.
     */
    private fun addFullCalcOnLoad(workbook: Document) {
        val root = workbook.documentElement
        val existing = descendants(workbook, "calcPr").firstOrNull()
        if (existing != null) {
            existing.setAttribute("fullCalcOnLoad", "1")
            return
        }
        val prefix = root.prefix
        val calcPr = workbook.createElementNS(
            "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
            if (!prefix.isNullOrEmpty()) "$prefix:calcPr" else "calcPr",
        )
        calcPr.setAttribute("fullCalcOnLoad", "1")

        // calcPr goes before the first of these elements to keep the workbook's child order.
        val anchors = setOf(
            "oleSize", "customWorkbookViews", "pivotCaches", "smartTagPr", "smartTagTypes",
            "webPublishing", "fileRecoveryPr", "webPublishObjects", "extLst",
        )
        // With no anchor present, calcPr goes last.
        val next = children(root).firstOrNull { it.localName in anchors }
        if (next != null) root.insertBefore(calcPr, next) else root.appendChild(calcPr)
    }

    /**
     * Empties sheetData, including whitespace nodes, and rebuilds every row from the model;
     * without sheetData the document is left unchanged.
     */
    private fun writeSheetData(sheet: TableModel, doc: Document) {
        val dataElement = descendants(doc, "sheetData").firstOrNull() ?: return
        val prefix = dataElement.prefix

        fun qn(local: String): String = if (!prefix.isNullOrEmpty()) "$prefix:$local" else local

        while (dataElement.firstChild != null) {
            dataElement.removeChild(dataElement.firstChild)
        }
        var outCols = 0
        var outRows = 0
        sheet.rows.forEachIndexed { rIdx, row ->
            val origin = sheet.rowOrigins.getOrNull(rIdx)
            // A row is skipped only when it has no origin and every slot is null or an unsourced
            // empty cell; an empty row list counts as all-empty.
            if (row.all { it?.let { cell -> cell.element == null && cell.value.isEmpty() } != false } && origin == null) return@forEachIndexed
            val rowElement = if (origin != null) {
                (doc.importNode(origin, false) as Element).also { it.removeAttribute("spans") }
            } else {
                doc.createElementNS("http://schemas.openxmlformats.org/spreadsheetml/2006/main", qn("row"))
            }
            // r comes from the model position, so rows that moved are renumbered.
            rowElement.setAttribute("r", (rIdx + 1).toString())
            for (cIdx in row.indices) {
                val cell = row.getOrNull(cIdx) ?: continue
                val node = writeCell(doc, cell, rIdx, cIdx, sheet.changes, ::qn) ?: continue
                rowElement.appendChild(node)
                if (cIdx + 1 > outCols) outCols = cIdx + 1
            }
            dataElement.appendChild(rowElement)
            // Rows go in ascending order, so this ends as the last written row number.
            outRows = rIdx + 1
        }
        descendants(doc, "dimension").firstOrNull()?.let {
            // outCols - 1 is the last written column index, and max guards rows that wrote no
            // cells; with no rows at all the ref is just A1.
            val ref = if (outRows == 0) "A1" else "A1:" + ColumnNames.toLetters(max(outCols - 1, 0)) + outRows
            it.setAttribute("ref", ref)
        }

        // Merge ranges are shifted by the same changes as formulas. A range that comes back
        // containing #REF! is deleted, and each mergeCells count is then recounted from its
        // remaining children.
        if (sheet.changes.isNotEmpty()) {
            for (mergeCell in descendants(doc, "mergeCell")) {
                val updated = FormulaReferenceShifter.shiftFormula(mergeCell.getAttribute("ref"), sheet.changes)
                if ("#REF!" in updated) {
                    mergeCell.parentNode.removeChild(mergeCell)
                } else {
                    mergeCell.setAttribute("ref", updated)
                }
            }
            for (mergeCells in descendants(doc, "mergeCells")) {
                val count = children(mergeCells).count { it.localName == "mergeCell" }
                mergeCells.setAttribute("count", count.toString())
            }
        }
    }

    /**
     * An unmodified cell with a source element is deep-copied; otherwise a new element is built
     * from value. Returns null, omitting the cell, when there is neither a value nor a style.
     */
    private fun writeCell(doc: Document, cell: Cell, r: Int, c: Int, ops: List<TableChange>, qn: (String) -> String): Element? {
        val reference = ColumnNames.toLetters(c) + (r + 1)
        val source = cell.element
        if (!cell.isModified && source != null) {
            val imported = doc.importNode(source, true) as Element
            // The copied cell takes its current position, which differs from the source after row
            // or column changes.
            imported.setAttribute("r", reference)
            if (ops.isNotEmpty()) {
                // Both the formula text and the ref range of shared or array formulas are shifted.
                children(imported).filter { it.localName == "f" }.forEach { formula ->
                    formula.textContent = FormulaReferenceShifter.shiftFormula(formula.textContent, ops)
                    if (formula.hasAttribute("ref")) {
                        formula.setAttribute("ref", FormulaReferenceShifter.shiftFormula(formula.getAttribute("ref"), ops))
                    }
                }
            }
            return imported
        }
        val value = cell.value
        // The source style is kept even for modified cells.
        val style = source?.getAttribute("s").orEmpty()
        if (value.isEmpty() && style.isEmpty()) return null

        val element = doc.createElementNS(
            "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
            qn("c"),
        )
        element.setAttribute("r", reference)
        if (style.isNotEmpty()) element.setAttribute("s", style)
        // A styled but empty cell is written as a bare c element carrying only r and s.
        if (value.isEmpty()) return element
        // A lone "=" is not treated as a formula and falls through to text. Formulas are written
        // without a cached v, relying on fullCalcOnLoad.
        if (value.length > 1 && value.startsWith("=")) {
            val formula = doc.createElementNS(
                "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
                qn("f"),
            )
            formula.textContent = value.substring(1)
            element.appendChild(formula)
            return element
        }
        // Numeric means no surrounding whitespace, a parse to a finite value, no leading "+", and
        // none of d, D, f, F, x, X. So "1.5" is numeric, while " 5", "+5", "2d" and "0x1p3" stay
        // text.
        val numeric = value.trim() == value && value.toDoubleOrNull()?.let {
            abs(it) <= Double.MAX_VALUE && !value.startsWith("+") && value.none { ch -> ch in "dDfFxX" }
        } == true
        if (numeric) {
            val cached = doc.createElementNS(
                "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
                qn("v"),
            )
            cached.textContent = value
            element.appendChild(cached)
            return element
        }
        // TRUE or FALSE in any case becomes a boolean stored as 1 or 0, so "true" is rewritten as
        // a boolean cell.
        if (value.equals("TRUE", ignoreCase = true) || value.equals("FALSE", ignoreCase = true)) {
            element.setAttribute("t", "b")
            val cached = doc.createElementNS(
                "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
                qn("v"),
            )
            cached.textContent = if (value.equals("TRUE", ignoreCase = true)) "1" else "0"
            element.appendChild(cached)
            return element
        }
        // Any other text is written inline rather than into the shared strings part, with
        // xml:space="preserve" so leading and trailing spaces survive.
        element.setAttribute("t", "inlineStr")
        val inlineString = doc.createElementNS(
            "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
            qn("is"),
        )
        val textElement = doc.createElementNS(
            "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
            qn("t"),
        )
        textElement.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve")
        textElement.textContent = value
        inlineString.appendChild(textElement)
        element.appendChild(inlineString)
        return element
    }

    /**
     * Builds a new Transformer per call and writes UTF-8 with standalone="yes".
     */
    private fun serialize(doc: Document): ByteArray {
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        transformer.setOutputProperty(OutputKeys.STANDALONE, "yes")
        val out = ByteArrayOutputStream()
        transformer.transform(DOMSource(doc), StreamResult(out))
        return out.toByteArray()
    }
}
