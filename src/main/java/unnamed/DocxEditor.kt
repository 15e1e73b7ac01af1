/*
 * Applies paragraph edits to the main document part of a Word (.docx) package and writes the
 * result back to the same file. parseEdits turns the JSON into ParagraphBlock values, which save
 * then takes. save finds each paragraph's text span with a string scanner and looks up its parsed
 * node by the same ordinal. It splices the rewritten markup into the original text, so untouched
 * markup keeps its exact bytes, and re-parses every changed part. It then writes a new archive to
 * a temporary file beside the original, checks it, calls beforeReplace, and only then replaces the
 * original.
 */
package unnamed

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import unnamed.Piece.TextRun

object DocxEditor {
    /**
     * Style names accepted from the JSON "st" key; any other value becomes null, which leaves the
     * paragraph's w:pStyle as it is.
     */
    private val PARAGRAPH_STYLES = setOf("normal", "title", "h1", "h2", "h3")

    /**
     * "none" explicitly clears numbering; an unknown or missing value becomes null, which leaves
     * w:numPr untouched.
     */
    private val LIST_TYPES = setOf("bullet", "number", "none")

    // Schema order of the children of w:pPr.
    private val PPR_ORDER = listOf(
        "w:pStyle", "w:keepNext", "w:keepLines", "w:pageBreakBefore", "w:framePr", "w:widowControl", "w:numPr",
        "w:suppressLineNumbers", "w:pBdr", "w:shd", "w:tabs", "w:suppressAutoHyphens", "w:kinsoku", "w:wordWrap",
        "w:overflowPunct", "w:topLinePunct", "w:autoSpaceDE", "w:autoSpaceDN", "w:bidi", "w:adjustRightInd",
        "w:snapToGrid", "w:spacing", "w:ind", "w:contextualSpacing", "w:mirrorIndents", "w:suppressOverlap", "w:jc",
        "w:textDirection", "w:textAlignment", "w:textboxTightWrap", "w:outlineLvl", "w:divId", "w:cnfStyle",
        "w:rPr", "w:sectPr", "w:pPrChange"
    )

    /**
     * Run property children removed from copied w:rPr before buildRunProperties adds bold, italic
     * and underline back; the revision marks are removed too, so they are not carried onto
     * rewritten runs.
     */
    private val TOGGLE_TAGS = setOf(
        "w:b",
        "w:i",
        "w:u",
        "w:ins",
        "w:del",
        "w:moveFrom",
        "w:moveTo"
    )

    // Schema order of the children of w:rPr.
    private val RPR_ORDER = listOf(
        "w:rStyle", "w:rFonts", "w:b", "w:bCs", "w:i", "w:iCs", "w:caps", "w:smallCaps", "w:strike", "w:dstrike",
        "w:outline", "w:shadow", "w:emboss", "w:imprint", "w:noProof", "w:snapToGrid", "w:vanish", "w:webHidden",
        "w:color", "w:spacing", "w:w", "w:kern", "w:position", "w:sz", "w:szCs", "w:highlight", "w:u", "w:effect",
        "w:bdr", "w:shd", "w:fitText", "w:vertAlign", "w:rtl", "w:cs", "w:em", "w:lang", "w:eastAsianLayout",
        "w:specVanish", "w:oMath", "w:rPrChange"
    )

    /**
     * Every failure is caught by runCatching and returned as a failed Result. beforeReplace runs
     * only after the new archive has been written and reopened, so an exception there leaves the
     * original file unchanged.
     */
    suspend fun save(file: File, edits: List<ParagraphBlock>, beforeReplace: suspend () -> Unit): Result<Unit> {
        var temp: File? = null
        return runCatching {
            require(edits.isNotEmpty()) { "Nothing to save." }
            val directory = requireNotNull(file.parentFile) { "The document's folder is unavailable." }
            // Keeping the temporary file in the same folder lets renameTo replace the original
            // without leaving that folder.
            val target = File(directory, ".${file.name}.fylo-tmp")
            // Recorded before any writing so that onFailure can delete a partial archive.
            temp = target

            ZipFile(file).use { source ->
                val documentPath = DocumentPathFinder.findMainDocumentPath(source)
                val original = ColorParser.readZipEntry(source, documentPath)
                    ?: error("The document's text could not be read.")
                // The byte order mark is kept apart so that it can be written back in front of the
                // edited text.
                val (originalBytes, xml) = decodeDocument(original)
                val formatting = StyleFormatting(source, documentPath)
                val edited = applyEdits(source, xml, edits, formatting)
                    .also { XmlParser.parse(it.byteInputStream()) }
                val replacements = LinkedHashMap<String, ByteArray>()
                formatting.entries().forEach { (path, text) ->
                    XmlParser.parse(text.byteInputStream())
                    replacements[path] = text.toByteArray(Charsets.UTF_8)
                }
                replacements[documentPath] = originalBytes + edited.toByteArray(Charsets.UTF_8)
                writeZip(source, target, replacements)
            }

            // Reopening the new archive confirms it can be read and still holds a main document
            // entry.
            ZipFile(target).use { saved ->
                val savedDocument = saved.getEntry(DocumentPathFinder.findMainDocumentPath(saved))
                check(savedDocument != null) { "The saved document is incomplete." }
            }
            beforeReplace()

            // If the rename fails, the temporary file is copied over the original and then
            // removed.
            if (!target.renameTo(file)) {
                target.copyTo(file, overwrite = true)
                target.delete()
            }
        }.onFailure {
            // temp is still null when the failure happened before the target path was chosen.
            temp?.delete()
        }
    }

    /**
     * Returns the UTF-8 byte order mark (or no bytes) together with the decoded text. Only the
     * part before the first "?>" counts as the declaration. For example, encoding="UTF-16" is
     * rejected, while a document with no "?>" at all has an empty declaration and is accepted.
     */
    private fun decodeDocument(bytes: ByteArray): Pair<ByteArray, String> {
        val hasBom = bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        val body = if (hasBom) bytes.copyOfRange(3, bytes.size) else bytes
        val xml = String(body, Charsets.UTF_8)
        val declaration = xml.substringBefore("?>", "").lowercase()
        if ("encoding" in declaration && "utf-8" !in declaration) {
            throw IllegalArgumentException("This document uses a text encoding the editor doesn't support.")
        }
        return (if (hasBom) byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) else ByteArray(0)) to xml
    }

    /**
     * Returns one character range for each <w:p opening tag, in document order, running through
     * its closing tag inclusive. A paragraph whose close is never found gets IntRange.EMPTY. The
     * list index must line up with the ordinals of the parsed nodes, because applyEdits uses one
     * ordinal for both. Comments, CDATA and processing instructions are skipped, so markup-like
     * text inside them is not counted.
     */
    private fun paragraphSpans(xml: String): List<IntRange> {
        val starts = ArrayList<Int>()
        val ends = ArrayList<Int>()
        // The stack pairs closes with the innermost open paragraph. For <w:p><w:p/></w:p>, span 0
        // is pushed, span 1 closes at once, and the final </w:p> pops span 0.
        val stack = ArrayList<Int>()
        var index = 0
        while (index < xml.length) {
            val open = xml.indexOf('<', index)
            if (open < 0) break
            when {
                xml.startsWith("<!--", open) -> {
                    val end = xml.indexOf("-->", open + 4)
                    index = if (end < 0) xml.length else end + 3
                }

                xml.startsWith("<![CDATA[", open) -> {
                    val end = xml.indexOf("]]>", open + 9)
                    index = if (end < 0) xml.length else end + 3
                }

                xml.startsWith("<?", open) -> {
                    val end = xml.indexOf("?>", open + 2)
                    index = if (end < 0) xml.length else end + 2
                }

                else -> {
                    val close = findTagEnd(xml, open)
                    if (close < 0) break
                    // isTagAt rejects longer names such as <w:pPr, because the character after
                    // "<w:p" must be '>', '/' or whitespace.
                    if (isTagAt(xml, open, "<w:p")) {
                        val span = starts.size
                        starts += open
                        ends += -1
                        // A '/' just before '>' marks a self-closing paragraph, which is complete
                        // at once and never pushed.
                        if (xml[close - 1] == '/') {
                            ends[span] = close + 1
                        } else {
                            stack += span
                        }
                    } else if ((xml.startsWith("</w:p>", open) || isTagAt(xml, open, "</w:p")) &&
                        stack.isNotEmpty()
                    ) {
                        // A closing tag with an empty stack is ignored.
                        ends[stack.removeAt(stack.lastIndex)] = close + 1
                    }
                    index = close + 1
                }
            }
        }
        return starts.indices.map { span ->
            if (ends[span] < 0) IntRange.EMPTY else starts[span] until ends[span]
        }
    }

    /**
     * Expects an array of objects, each with "p" (the paragraph ordinal) and "paras" (an array of
     * paragraphs, each an array of pieces). A piece is either {"br":1} or text "t" with flags "b",
     * "i", "u" and source run index "r". Items with a missing or negative "p" are skipped; a
     * missing "paras" makes org.json throw.
     */
    fun parseEdits(json: String): List<ParagraphBlock> {
        val array = JSONArray(json)
        val result = ArrayList<ParagraphBlock>(array.length())
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val ordinal = item.optInt("p", -1)
            if (ordinal < 0) continue
            val paras = item.getJSONArray("paras")
            val paragraphs = ArrayList<List<Piece>>(paras.length())
            for (pIndex in 0 until paras.length()) {
                val pieces = paras.getJSONArray(pIndex)
                val paragraph = ArrayList<Piece>(pieces.length())
                for (pieceIndex in 0 until pieces.length()) {
                    val piece = pieces.getJSONObject(pieceIndex)
                    if (piece.optInt("br", 0) == 1) {
                        paragraph += LineBreak
                        continue
                    }
                    // Non-breaking spaces become spaces, zero-width spaces and carriage returns
                    // are dropped, and line feeds become spaces, so "a\r\nb" becomes "a b".
                    val text = piece.optString("t", "")
                        .replace('\u00A0', ' ')
                        .replace("\u200B", "")
                        .replace("\r", "")
                        .replace('\n', ' ')
                    // Text that is empty after cleanup produces no run.
                    if (text.isNotEmpty()) {
                        paragraph += TextRun(
                            text = text,
                            bold = piece.optInt("b") == 1,
                            italic = piece.optInt("i") == 1,
                            underline = piece.optInt("u") == 1,
                            index = piece.optInt("r", -1)
                        )
                    }
                }
                paragraphs += paragraph
            }
            // A block with no paragraphs still writes one empty paragraph instead of vanishing.
            if (paragraphs.isEmpty()) paragraphs += emptyList<Piece>()
            val style = item.optString("st", "")
                .takeIf { it in PARAGRAPH_STYLES }
            val list = item.optString("ls", "")
                .takeIf { it in LIST_TYPES }
            result += ParagraphBlock(ordinal, paragraphs, style, list, item.optInt("del", 0) == 1)
        }
        return result
    }

    /**
     * Uses both views of the document: raw text spans for the splicing, and the parsed tree for
     * ordinal lookup, container membership and style resolution.
     */
    private fun applyEdits(
        source: ZipFile,
        xml: String,
        edits: List<ParagraphBlock>,
        formatting: StyleFormatting
    ): String {
        val spans = paragraphSpans(xml)
        val xmlNodes = XmlParser.parse(xml.byteInputStream())
        val paragraphNodes = HashMap<Int, XNode>()
        for (paragraph in xmlNodes.descendants("p")) {
            if (paragraph.ordinal >= 0) paragraphNodes[paragraph.ordinal] = paragraph
        }
        // The theme and styles parts are found through the main document's relationships; when one
        // is absent, null goes to fromXml or create.
        val relationships = ColorParser.readRelationships(source, DocumentPathFinder.findMainDocumentPath(source))
        val theme = OfficeTheme.fromXml(
            relationships.values.firstOrNull { it.type == "theme" }?.target
                ?.let { ColorParser.readXmlPart(source, it) }
        )
        val styles = StyleResolver.create(
            relationships.values.firstOrNull { it.type == "styles" }?.target
                ?.let { ColorParser.readXmlPart(source, it) }, theme
        )
        // Paragraphs that must survive deletion: those in table cells or text boxes, and the body's last one.
        val tableParagraphs = HashSet<Int>()
        (xmlNodes.descendants("tc") + xmlNodes.descendants("txbxContent")).forEach { container ->
            container.descendants("p").forEach { tableParagraphs += it.ordinal }
        }
        // The last paragraph directly under the body is kept even when it is deleted.
        xmlNodes.descendants("body").firstOrNull()
            ?.elementChildren?.lastOrNull { it.name == "p" }
            ?.let { tableParagraphs += it.ordinal }
        // Consecutive numbered paragraphs share one list; a gap starts a new one.
        val numbers = HashMap<Int, Int>()
        var nextNumber = 0
        var previousVisibleNumber = Int.MIN_VALUE
        // Sorted by ordinal so that adjacency can be checked. Numbered edits at ordinals 3, 4 and
        // 6 get ids A, A, B. A bullet or deleted paragraph between two numbered ones does not
        // update previousVisibleNumber, so the next numbered paragraph starts a new list.
        edits.sortedBy { it.ordinal }.forEach { edit ->
            if (!edit.delete) {
                when (edit.list) {
                    "number" -> {
                        if (edit.ordinal != previousVisibleNumber + 1) {
                            // A fresh ordered-list id is requested each time a run of numbered
                            // paragraphs begins.
                            nextNumber = formatting.orderedListNumId()
                        }
                        numbers[edit.ordinal] = nextNumber
                        previousVisibleNumber = edit.ordinal
                    }

                    "bullet" -> numbers[edit.ordinal] = formatting.bulletListNumId()
                }
            }
        }
        val replacements = edits.mapNotNull { edit ->
            val span = spans.getOrNull(edit.ordinal) ?: return@mapNotNull null
            val paragraph = paragraphNodes[edit.ordinal] ?: return@mapNotNull null
            // When isEmptyParagraph returns false for the node, the whole save fails with this
            // message.
            if (!isEmptyParagraph(paragraph)) {
                error("A paragraph changed shape and can't be saved safely.")
            }
            // "normal" maps to an empty id, which removes w:pStyle; a null style leaves it
            // unchanged.
            val styleId = edit.style?.let { if (it == "normal") "" else formatting.paragraphStyleId(it) }
            val format = ParagraphFormat(
                styleId = styleId,
                list = edit.list,
                numId = numbers[edit.ordinal],
                keepWhenDeleted = edit.ordinal in tableParagraphs
            )
            span to rewriteParagraph(xml.substring(span.first, span.last + 1), paragraph, edit, styles, theme, format)
        }
        // Replace from the end so earlier offsets stay valid.
        val builder = StringBuilder(xml)
        // Spans are applied from the highest start down, and each must end before the previously
        // applied start. Nested spans 100..199 and 150..250 fail here, because 199 >= 150.
        var previousStart = Int.MAX_VALUE
        replacements.sortedByDescending { it.first.first }.forEach { (span, replacement) ->
            if (span.last >= previousStart) error("Edited paragraphs overlap.")
            builder.replace(span.first, span.last + 1, replacement)
            previousStart = span.first
        }
        return builder.toString()
    }

    /**
     * Builds the replacement text for one original paragraph. This is one w:p per edited
     * paragraph, or for a deletion either bookmarks only or a stripped paragraph. The first output
     * paragraph keeps the original opening tag and its attributes; later ones get a bare <w:p>.
     */
    private fun rewriteParagraph(
        original: String,
        paragraph: XNode,
        edit: ParagraphBlock,
        styles: StyleResolver,
        theme: OfficeTheme,
        format: ParagraphFormat
    ): String {
        val openClose = findTagEnd(original, 0)
        val selfClosing = original[openClose - 1] == '/'
        // A self-closing opening is reopened, so <w:p a="1" /> becomes <w:p a="1">.
        val opening = if (selfClosing) original.substring(0, openClose - 1).trimEnd() + ">" else
            original.substring(0, openClose + 1)
        val body = if (selfClosing) "" else {
            // The body ends at the last "</w:p"; coerceAtLeast keeps the substring bounds valid.
            val end = original.lastIndexOf("</w:p").coerceAtLeast(openClose + 1)
            original.substring(openClose + 1, end)
        }
        val originalProperties = findElements(body, "w:pPr").firstOrNull().orEmpty()
        var replacedProperties = originalProperties
        format.styleId?.let { id ->
            val value = id.takeIf { it.isNotEmpty() }
            replacedProperties = replaceChild(
                replacedProperties,
                "w:pStyle",
                value?.let { "<w:pStyle w:val=\"${escapeXml(it).replace("\"", "&quot;")}\"/>" }
            )
        }
        when (format.list) {
            "none" -> replacedProperties = replaceChild(
                replacedProperties,
                "w:numPr",
                "<w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"0\"/></w:numPr>"
            )

            "bullet", "number" -> format.numId?.let { listId ->
                replacedProperties = replaceChild(
                    replacedProperties,
                    "w:numPr",
                    "<w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"$listId\"/></w:numPr>"
                )
            }
        }
        // Section properties stay only on the last paragraph written.
        var withoutSections = replacedProperties
        // w:sectPr is stripped from the properties written on every paragraph except the final
        // one, so the section break is not repeated.
        findElements(replacedProperties, "w:sectPr").forEach {
            withoutSections = withoutSections.replace(it, "")
        }
        // The body without its paragraph properties is what runs and bookmarks are read from, so a
        // w:rPr inside w:pPr is not taken for a run's.
        val fragmentBody = body.replace(originalProperties, "")
        // Run properties are indexed by run position, matching piece.index and originalRuns;
        // isTagAt keeps w:rPr from matching "<w:r".
        val runProperties = findElements(fragmentBody, "w:r")
            .map { run -> findElements(run, "w:rPr").firstOrNull().orEmpty() }
        // The paragraph-mark run properties from w:pPr, rewrapped without attributes; used only
        // when the paragraph has no runs.
        val editorRunProperties = findElements(replacedProperties, "w:rPr").firstOrNull()
            ?.let { "<w:rPr>${it.substringAfter('>').removeSuffix("</w:rPr>")}</w:rPr>" }
            .orEmpty()
        // Bookmark starts go into the first output paragraph and ends into the last, so a bookmark
        // spans the whole rewritten block.
        val bookmarkStarts = findElements(fragmentBody, "w:bookmarkStart")
        val bookmarkEnds = findElements(fragmentBody, "w:bookmarkEnd")
        val originalRuns = paragraph.findChildren("r")

        if (edit.delete) {
            // A paragraph in a table cell or text box, the body's last paragraph, or one holding
            // section properties is kept as an empty paragraph without numbering. Otherwise only
            // the bookmarks remain, so they are not lost.
            val keepParagraph = format.keepWhenDeleted || findElements(replacedProperties, "w:sectPr").isNotEmpty()
            val keptBookmarks = (bookmarkStarts + bookmarkEnds).joinToString("")
            return if (keepParagraph) {
                opening + replaceChild(replacedProperties, "w:numPr", null) + keptBookmarks + "</w:p>"
            } else {
                keptBookmarks
            }
        }

        val paragraphProperties = paragraph.findChild("pPr")
        val paragraphStyle = paragraphProperties?.findChild("pStyle")?.getAttribute("val")
        // Run defaults from the paragraph's style combined with the document default run
        // properties; they tell buildRunProperties what a run shows without explicit toggles.
        val paragraphDefault = styles.resolveParagraphProps(paragraphStyle).second
            .mergeWith(styles.defaultRunProps)
        val result = StringBuilder(original.length + 64)
        edit.paragraphs.forEachIndexed { paragraphIndex, pieces ->
            val isFinal = paragraphIndex == edit.paragraphs.lastIndex
            val beginning = if (paragraphIndex == 0) {
                opening
            } else {
                "<w:p>"
            }
            result.append(beginning)
            result.append(if (isFinal) replacedProperties else withoutSections)
            if (paragraphIndex == 0) bookmarkStarts.forEach(result::append)
            for (piece in mergePieces(pieces)) when (piece) {
                is LineBreak -> {
                    result.append("<w:r>")
                    // A line break reuses the first original run's properties verbatim.
                    result.append(runProperties.firstOrNull().orEmpty())
                    result.append("<w:br/></w:r>")
                }

                is TextRun -> {
                    // Formatting comes from the piece's source run, else the first run, else the
                    // paragraph mark.
                    val properties = runProperties.getOrNull(piece.index)
                        ?: runProperties.firstOrNull()
                        ?: editorRunProperties
                    val originalRun = originalRuns.getOrNull(piece.index)
                    val originalRunProperties = originalRun?.findChild("rPr")
                        ?: originalRuns.firstOrNull()?.findChild("rPr")
                    val originalStyle = originalRunProperties?.findChild("rStyle")?.getAttribute("val")
                    val originalStyleProperties = styles.resolveRunProps(originalStyle)
                    // The original run's character style layered on the paragraph defaults, used
                    // to decide which toggles must be written.
                    val originalResolved = originalStyleProperties.mergeWith(paragraphDefault)
                    result.append("<w:r>")
                    result.append(buildRunProperties(properties, piece, originalResolved))
                    appendText(result, piece.text)
                    result.append("</w:r>")
                }
            }
            if (isFinal) bookmarkEnds.forEach(result::append)
            result.append("</w:p>")
        }
        return result.toString()
    }

    /**
     * Starts from the copied w:rPr children, drops toggles and revision marks, and adds b, i or u
     * only where the piece differs from the resolved style. For a heading whose style is bold, a
     * bold piece writes nothing, while a non-bold piece writes <w:b w:val="0"/>. Underline counts
     * as on unless the resolved value is null, "none" or "0".
     */
    private fun buildRunProperties(properties: String, piece: TextRun, resolved: RunStyle): String {
        val children = if (properties.isEmpty()) ArrayList<String>() else
            runPropertyChildren(properties).toMutableList()
        children.removeAll(::isToggleTag)
        // Only write toggles that differ from what the styles already give.
        if (piece.bold != (resolved.bold == true)) {
            children += if (piece.bold) "<w:b/>" else "<w:b w:val=\"0\"/>"
        }
        if (piece.italic != (resolved.italic == true)) {
            children += if (piece.italic) "<w:i/>" else "<w:i w:val=\"0\"/>"
        }
        val underlined = resolved.underline?.let { it != "none" && it != "0" } == true
        if (piece.underline != underlined) {
            children += if (piece.underline) "<w:u w:val=\"single\"/>" else "<w:u w:val=\"none\"/>"
        }
        // Without children, the run gets no w:rPr element at all.
        if (children.isEmpty()) return ""
        val order = RPR_ORDER
        // Known tags sort into schema order and unknown ones go last; equal keys keep their
        // original order through the index.
        val sorted = children.withIndex().sortedWith(
            compareBy<IndexedValue<String>> { order.indexOf(tagName(it.value)).let { index -> if (index < 0) order.size else index } }
                .thenBy(IndexedValue<String>::index)
        )
        return "<w:rPr>${sorted.joinToString("") { it.value }}</w:rPr>"
    }

    private fun runPropertyChildren(properties: String): List<String> = childElements(properties, "w:rPr")

    /**
     * Removes every child named tag, appends the replacement, and re-sorts into w:pPr schema
     * order. If nothing is left it returns "", which drops w:pPr entirely. With empty input and a
     * replacement, it builds a new <w:pPr> around that replacement.
     */
    private fun replaceChild(properties: String, tag: String, replacement: String?): String {
        val openClose = if (properties.isEmpty()) -1 else findTagEnd(properties, 0)
        val opening = when {
            openClose < 0 -> "<w:pPr>"
            // A self-closing w:pPr is reopened so that children can be placed inside it.
            properties[openClose - 1] == '/' -> properties.substring(0, openClose - 1).trimEnd() + ">"
            else -> properties.substring(0, openClose + 1)
        }
        val children = if (properties.isEmpty()) ArrayList<String>() else
            childElements(properties, "w:pPr")
        children.removeAll { isSameElement(tag, it) }
        if (replacement != null) children += replacement
        if (children.isEmpty()) return ""
        val order = PPR_ORDER
        val sorted = children.withIndex().sortedWith(
            compareBy<IndexedValue<String>> { order.indexOf(tagName(it.value)).let { index -> if (index < 0) order.size else index } }
                .thenBy(IndexedValue<String>::index)
        )
        return opening + sorted.joinToString("") { it.value } + "</w:pPr>"
    }

    /**
     * Returns the direct child elements of the element at the start of xml. Text between children
     * and comments is discarded. A self-closing parent yields no children. Scanning stops at the
     * first child whose end cannot be matched.
     */
    private fun childElements(xml: String, parentTag: String): MutableList<String> {
        val openClose = findTagEnd(xml, 0)
        if (openClose < 0 || xml[openClose - 1] == '/') return ArrayList()
        val bodyStart = openClose + 1
        val end = xml.lastIndexOf("</$parentTag>").coerceAtLeast(bodyStart)
        val body = xml.substring(bodyStart, end)
        val result = ArrayList<String>()
        var index = 0
        while (index < body.length) {
            val start = body.indexOf('<', index)
            if (start < 0) break
            if (body.startsWith("<!--", start)) {
                val commentEnd = body.indexOf("-->", start + 4)
                index = if (commentEnd < 0) body.length else commentEnd + 3
                continue
            }
            val close = findTagEnd(body, start)
            if (close < 0) break
            if (body[close - 1] == '/') {
                result += body.substring(start, close + 1)
                index = close + 1
            } else {
                // Searching from the child's own start makes the first match that child, including
                // any nested same-name elements.
                val child = findElements(body.substring(start), tagName(body.substring(start, close + 1))).firstOrNull()
                    ?: break
                result += child
                index = start + child.length
            }
        }
        return result
    }

    // Returns every complete element with the given name, matching nested elements of the same name.
    private fun findElements(xml: String, name: String): List<String> {
        val result = ArrayList<String>()
        val opening = "<$name"
        val closing = "</$name"
        var index = 0
        while (true) {
            val start = findOpening(xml, opening, index)
            if (start < 0) return result
            index = findTagEnd(xml, start)
            if (index < 0) return result
            if (xml[index - 1] == '/') {
                index++
                result += xml.substring(start, index)
                continue
            }
            index++
            var end = -1
            var depth = 1
            while (depth > 0) {
                val nestedOpen = findOpening(xml, opening, index)
                val nestedClose = findOpening(xml, closing, index)
                if (nestedClose < 0) break
                if (nestedOpen >= 0 && nestedOpen < nestedClose) {
                    index = findTagEnd(xml, nestedOpen)
                    if (index < 0) break
                    if (xml[index - 1] != '/') depth++
                    index++
                } else {
                    index = findTagEnd(xml, nestedClose)
                    if (index < 0) break
                    depth--
                    index++
                    if (depth == 0) end = index
                }
            }
            // An unbalanced element ends the search, and only the earlier matches are returned.
            if (end < 0) break
            result += xml.substring(start, end)
            index = end
        }
        return result
    }

    /**
     * Skips occurrences that are only a prefix of a longer name, such as "<w:rPr" when seeking
     * "<w:r".
     */
    private fun findOpening(xml: String, opening: String, from: Int): Int {
        var start = from
        while (true) {
            val index = xml.indexOf(opening, start)
            if (index < 0) return -1
            if (isTagAt(xml, index, opening)) return index
            start = index + 1
        }
    }

    private fun isTagAt(xml: String, lt: Int, name: String): Boolean {
        if (!xml.startsWith(name, lt)) return false
        // Returns false when the name ends the string, since no delimiter follows it.
        val next = xml.getOrNull(lt + name.length) ?: return false
        return next == '>' || next == '/' || next.isWhitespace()
    }

    // Index of the '>' closing the tag that starts at lt, skipping quoted attribute values.
    private fun findTagEnd(xml: String, lt: Int): Int {
        var quote = '\u0000'
        for (index in lt + 1 until xml.length) {
            val c = xml[index]
            if (quote != '\u0000') {
                if (c == quote) quote = '\u0000'
            } else if (c == '"' || c == '\'') {
                quote = c
            } else if (c == '>') {
                return index
            }
        }
        return -1
    }

    /**
     * Reads the qualified name after '<', so <w:b w:val="0"/> gives "w:b".
     */
    private fun tagName(element: String): String {
        val end = element.indexOfFirst {
            it == ' ' || it == '/' || it == '>' || it == '\t' || it == '\n' || it == '\r'
        }
        return element.substring(1, if (end < 0) element.length else end)
    }

    private fun isSameElement(tag: String, element: String): Boolean = tagName(element) == tag

    private fun isToggleTag(element: String): Boolean = tagName(element) in TOGGLE_TAGS

    /**
     * Joins adjacent text pieces with identical flags and the same source index, so bold "Hel" and
     * bold "lo" from run 2 become one run "Hello". Line breaks are never merged.
     */
    private fun mergePieces(pieces: List<Piece>): List<Piece> {
        val result = ArrayList<Piece>(pieces.size)
        pieces.forEach { piece ->
            val previous = result.lastOrNull()
            if (previous is TextRun && piece is TextRun &&
                previous.bold == piece.bold &&
                previous.italic == piece.italic &&
                previous.underline == piece.underline &&
                previous.index == piece.index
            ) {
                result[result.lastIndex] = TextRun(previous.text + piece.text, piece.bold, piece.italic, piece.underline, piece.index)
            } else {
                result += piece
            }
        }
        return result
    }

    private fun appendText(builder: StringBuilder, text: String) {
        // Each tab becomes a w:tab between text elements, so "a\tb" gives text, tab, text, and
        // "\t" gives only the tab.
        text.split('\t').forEachIndexed { index, value ->
            if (index > 0) builder.append("<w:tab/>")
            if (value.isNotEmpty()) {
                // xml:space="preserve" keeps leading and trailing spaces in the text.
                builder.append("<w:t xml:space=\"preserve\">")
                builder.append(escapeXml(value))
                builder.append("</w:t>")
            }
        }
    }

    // Escapes markup and drops characters that XML does not allow.
    private fun escapeXml(text: String): String {
        val builder = StringBuilder(text.length + 8)
        for (c in text) {
            when {
                c == '&' -> builder.append("&amp;")
                c == '<' -> builder.append("&lt;")
                c == '>' -> builder.append("&gt;")
                // Control characters below space, except tab, are dropped, as are U+FFFE and
                // U+FFFF.
                c < ' ' && c != '\t' -> Unit
                c != '\uFFFE' && c != '\uFFFF' -> builder.append(c)
                else -> Unit
            }
        }
        return builder.toString()
    }

    /**
     * Copies entries in source order, substituting replaced parts and appending replacement paths
     * that the source lacks. The output is synced to disk before save renames it over the
     * original.
     */
    private fun writeZip(source: ZipFile, target: File, replacements: Map<String, ByteArray>) {
        FileOutputStream(target).use { output ->
            ZipOutputStream(output).use { zip ->
                val entries = source.entries()
                val buffer = ByteArray(65_536)
                val written = HashSet<String>()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val replacement = replacements[entry.name]
                    if (replacement != null) {
                        // A replaced name is written only once, even if the source lists it again.
                        if (written.add(entry.name)) {
                            // Replaced parts get the current time and the stream's default
                            // compression.
                            val copy = ZipEntry(entry.name).apply { this.time = System.currentTimeMillis() }
                            zip.putNextEntry(copy)
                            zip.write(replacement)
                            zip.closeEntry()
                        }
                        continue
                    }
                    val copy = ZipEntry(entry.name).apply { this.time = entry.time }
                    // ZipOutputStream needs the size, compressed size and CRC before it can write
                    // a STORED entry, so these are copied from the source.
                    if (entry.method == ZipEntry.STORED) {
                        copy.method = ZipEntry.STORED
                        copy.size = entry.size
                        copy.compressedSize = entry.size
                        copy.crc = entry.crc
                    }
                    zip.putNextEntry(copy)
                    // Directory entries have no content to copy.
                    if (!entry.isDirectory) {
                        source.getInputStream(entry).use { input ->
                            while (true) {
                                val count = input.read(buffer)
                                if (count < 0) break
                                zip.write(buffer, 0, count)
                            }
                        }
                    }
                    zip.closeEntry()
                }
                replacements.forEach { (path, bytes) ->
                    if (path !in written && source.getEntry(path) == null) {
                        zip.putNextEntry(ZipEntry(path).apply { this.time = System.currentTimeMillis() })
                        zip.write(bytes)
                        zip.closeEntry()
                    }
                }
                zip.finish()
                output.flush()
                output.fd.sync()
            }
        }
    }

    /**
     * Per-paragraph instructions for rewriteParagraph. A null styleId leaves w:pStyle alone and an
     * empty one removes it. A null list leaves numbering alone. keepWhenDeleted keeps a deleted
     * paragraph as an empty w:p.
     */
    class ParagraphFormat(
        val styleId: String?,
        val list: String?,
        val numId: Int?,
        val keepWhenDeleted: Boolean
    )
}
