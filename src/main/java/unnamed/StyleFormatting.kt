package unnamed

import java.util.zip.ZipFile

/**
 * The styles and list definitions a DOCX save needs beyond the main document. [DocxEditor] asks
 * for the style id of a title or heading and for list numIds; whatever this has to add to
 * styles.xml or numbering.xml (creating the part, its relationship and its content type when the
 * package lacks it) is handed back by [entries] as the new text of each changed part.
 */
class StyleFormatting(private val source: ZipFile, private val documentPath: String) {
    private val folder = documentPath.substringBeforeLast('/', "")
    private val relsPath = (if (folder.isEmpty()) "" else "$folder/") + "_rels/" + documentPath.substringAfterLast('/') + ".rels"

    // Changed parts by path, in the order they were first changed.
    private val changed = LinkedHashMap<String, String>()
    private val styleIds = HashMap<String, String>()
    private var bulletNumId: Int? = null
    private var decimalAbstractId: Int? = null

    private var stylesPath: String? = null
    private var numberingPath: String? = null

    /** The changed parts as (path, XML text). */
    fun entries(): List<Pair<String, String>> = changed.map { it.key to it.value }

    /**
     * The id of the paragraph style for [kind] ("title", "h1", "h2" or "h3"): a style of the
     * document with the built-in name (Title, heading 1...), else one added to styles.xml.
     */
    fun paragraphStyleId(kind: String): String = styleIds.getOrPut(kind) {
        val level = kind.removePrefix("h").toIntOrNull()
        val builtInName = if (level != null) "heading $level" else "Title"
        val path = stylesPath ?: partPath("styles", "styles.xml", STYLES_CONTENT_TYPE,
            "<w:styles xmlns:w=\"$W_NS\"></w:styles>").also { stylesPath = it }
        val xml = text(path)
        val styles = XmlParser.parse(xml.byteInputStream()).findChild("styles")?.findChildren("style").orEmpty()
        styles.firstOrNull {
            it.getAttribute("type") == "paragraph" &&
                it.findChild("name")?.getAttribute("val").equals(builtInName, ignoreCase = true)
        }?.getAttribute("styleId")?.let { return@getOrPut it }
        val taken = styles.mapNotNull { it.getAttribute("styleId") }.toSet()
        val baseId = if (level != null) "Heading$level" else "Title"
        var id = baseId
        var suffix = 1
        while (id in taken) id = baseId + suffix++
        val definition = if (level != null) {
            val size = HEADING_SIZES.getOrElse(level - 1) { 24 }
            "<w:style w:type=\"paragraph\" w:styleId=\"$id\"><w:name w:val=\"$builtInName\"/><w:next w:val=\"Normal\"/>" +
                "<w:uiPriority w:val=\"9\"/><w:qFormat/><w:pPr><w:keepNext/><w:keepLines/>" +
                "<w:spacing w:before=\"240\" w:after=\"60\"/><w:outlineLvl w:val=\"${level - 1}\"/></w:pPr>" +
                "<w:rPr><w:b/><w:sz w:val=\"$size\"/><w:szCs w:val=\"$size\"/></w:rPr></w:style>"
        } else {
            "<w:style w:type=\"paragraph\" w:styleId=\"$id\"><w:name w:val=\"Title\"/><w:next w:val=\"Normal\"/>" +
                "<w:uiPriority w:val=\"10\"/><w:qFormat/><w:pPr><w:spacing w:after=\"120\"/><w:contextualSpacing/></w:pPr>" +
                "<w:rPr><w:sz w:val=\"56\"/><w:szCs w:val=\"56\"/></w:rPr></w:style>"
        }
        changed[path] = insertBefore(xml, listOf("</w:styles>"), definition, "w:styles")
        id
    }

    /** The numId of a bullet list; every bulleted paragraph of one save shares it. */
    fun bulletListNumId(): Int = bulletNumId ?: run {
        val abstractId = addAbstractNum(
            "<w:lvl w:ilvl=\"0\"><w:start w:val=\"1\"/><w:numFmt w:val=\"bullet\"/><w:lvlText w:val=\"\u2022\"/>" +
                "<w:lvlJc w:val=\"left\"/><w:pPr><w:ind w:left=\"720\" w:hanging=\"360\"/></w:pPr></w:lvl>"
        )
        addNum(abstractId, restart = false)
    }.also { bulletNumId = it }

    /** A new numId for a numbered list that starts again at 1; each call begins another list. */
    fun orderedListNumId(): Int {
        val abstractId = decimalAbstractId ?: addAbstractNum(
            "<w:lvl w:ilvl=\"0\"><w:start w:val=\"1\"/><w:numFmt w:val=\"decimal\"/><w:lvlText w:val=\"%1.\"/>" +
                "<w:lvlJc w:val=\"left\"/><w:pPr><w:ind w:left=\"720\" w:hanging=\"360\"/></w:pPr></w:lvl>"
        ).also { decimalAbstractId = it }
        return addNum(abstractId, restart = true)
    }

    private fun numberingPart(): String = numberingPath ?: partPath(
        "numbering", "numbering.xml", NUMBERING_CONTENT_TYPE, "<w:numbering xmlns:w=\"$W_NS\"></w:numbering>"
    ).also { numberingPath = it }

    private fun addAbstractNum(level: String): Int {
        val path = numberingPart()
        val xml = text(path)
        val id = (ABSTRACT_ID.findAll(xml).mapNotNull { it.groupValues[1].toIntOrNull() }.maxOrNull() ?: -1) + 1
        val definition = "<w:abstractNum w:abstractNumId=\"$id\"><w:multiLevelType w:val=\"singleLevel\"/>$level</w:abstractNum>"
        // Every w:abstractNum comes before the first w:num.
        changed[path] = insertBefore(xml, listOf("<w:num ", "<w:num>", "<w:numIdMacAtCleanup", "</w:numbering>"), definition, "w:numbering")
        return id
    }

    private fun addNum(abstractId: Int, restart: Boolean): Int {
        val path = numberingPart()
        val xml = text(path)
        val id = (NUM_ID.findAll(xml).mapNotNull { it.groupValues[1].toIntOrNull() }.maxOrNull() ?: 0) + 1
        val override = if (restart) "<w:lvlOverride w:ilvl=\"0\"><w:startOverride w:val=\"1\"/></w:lvlOverride>" else ""
        val definition = "<w:num w:numId=\"$id\"><w:abstractNumId w:val=\"$abstractId\"/>$override</w:num>"
        changed[path] = insertBefore(xml, listOf("<w:numIdMacAtCleanup", "</w:numbering>"), definition, "w:numbering")
        return id
    }

    /**
     * The path of the document's part of relationship [type]. A package without one gets [fileName]
     * beside the document, holding [emptyXml], with its relationship and content type added.
     */
    private fun partPath(type: String, fileName: String, contentType: String, emptyXml: String): String {
        val rels = textOrNull(relsPath)
        if (rels != null) {
            XmlParser.parse(rels.byteInputStream()).descendants("Relationship").firstOrNull {
                it.getAttribute("Type")?.substringAfterLast('/') == type && it.getAttribute("TargetMode") == null
            }?.getAttribute("Target")?.let { target ->
                return ColorParser.resolveRelativePath(folder, target)
            }
        }
        val path = (if (folder.isEmpty()) "" else "$folder/") + fileName
        changed[path] = XML_DECLARATION + emptyXml
        val relations = rels ?: (XML_DECLARATION + "<Relationships xmlns=\"$RELS_NS\"></Relationships>")
        var index = 1
        while ("\"rIdFy$index\"" in relations) index++
        changed[relsPath] = insertBefore(
            relations, listOf("</Relationships>"),
            "<Relationship Id=\"rIdFy$index\" Type=\"$REL_TYPE_PREFIX$type\" Target=\"$fileName\"/>", "Relationships"
        )
        val types = text(CONTENT_TYPES)
        changed[CONTENT_TYPES] = insertBefore(
            types, listOf("</Types>"), "<Override PartName=\"/$path\" ContentType=\"$contentType\"/>", "Types"
        )
        return path
    }

    private fun text(path: String): String = textOrNull(path) ?: error("The document's $path could not be read.")

    // A changed part is read back from what this has written so far.
    private fun textOrNull(path: String): String? = changed[path]
        ?: ColorParser.readZipEntry(source, path)?.toString(Charsets.UTF_8)?.removePrefix("\uFEFF")

    /** Puts [insert] before the first of [markers] found; a self-closing [root] is opened up first. */
    private fun insertBefore(xml: String, markers: List<String>, insert: String, root: String): String {
        var text = xml
        if ("</$root>" !in text) {
            val start = text.indexOf("<$root")
            val end = text.indexOf("/>", start)
            if (start < 0 || end < 0) error("The document's $root part is malformed.")
            text = text.substring(0, end) + "></$root>" + text.substring(end + 2)
        }
        val at = markers.asSequence().map { text.indexOf(it) }.firstOrNull { it >= 0 }
            ?: error("The document's $root part is malformed.")
        return text.substring(0, at) + insert + text.substring(at)
    }

    private companion object {
        const val W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        const val RELS_NS = "http://schemas.openxmlformats.org/package/2006/relationships"
        const val REL_TYPE_PREFIX = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/"
        const val STYLES_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml"
        const val NUMBERING_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml"
        const val CONTENT_TYPES = "[Content_Types].xml"
        const val XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
        val HEADING_SIZES = listOf(32, 26, 24)
        val ABSTRACT_ID = Regex("<w:abstractNum\\s[^>]*w:abstractNumId=\"(\\d+)\"")
        val NUM_ID = Regex("<w:num\\s[^>]*w:numId=\"(\\d+)\"")
    }
}
