/*
 * Turns the main document part of a zipped WordprocessingML package into one HTML string. convert
 * reads the theme first, then the styles and numbering that take it, and splits the body into
 * sections. For each section it writes a `fy-sec` element with the page geometry as data
 * attributes, adds header/footer templates in paged mode, then renders the blocks. Notes collected
 * while rendering are emitted inside the last section, and buildHtml wraps it all with viewport,
 * CSS and script. partCache, the note maps and noteNumber are state on the instance that convert
 * does not clear.
 */
package unnamed

import java.util.zip.ZipFile
import kotlin.math.abs

/**
 * Converts a WordprocessingML document into a self-contained HTML document.
 * The body is split at `sectPr` boundaries into `fy-sec` sections that carry
 * their page geometry. In paged mode each section also carries its header and
 * footer parts as `<template>`s. Footnotes and endnotes are appended after the
 * last section.
 */
class DocxDocumentRenderer(
    private val zip: ZipFile,
    val labels: Labels,
    private val reflow: Boolean,
    private val editing: Boolean,
) {
    /** One section: the xml nodes that make it up plus the closing sectPr (geometry). */
    private class SectionBlock(val blocks: List<XNode>, val sectPr: XNode?)
    class FieldInstruction(val instruction: StringBuilder = StringBuilder(), var inResult: Boolean = false, var pageField: Int = 0)

    /**
     * These are assigned only in convert, so reading them before convert has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var theme: Theme
    lateinit var styles: StyleSheet
    lateinit var numbering: Numbering

    var pageCount = 0

    // per-render state
    private val nonce = randomToken()
    /**
     * Note id to display number. appendNotes walks these maps in insertion order and puts each
     * stored number into the note's anchor id.
     */
    val footnotes = LinkedHashMap<String, Int>()
    val endnotes = LinkedHashMap<String, Int>()
    /**
     * Holds the number of the note whose body appendNotes is rendering at that moment, and is 0 at
     * all other times.
     */
    var noteNumber = 0
        private set
    val fields = ArrayList<FieldInstruction>()
    // converted header/footer body fragments, keyed by part path, so a part referenced
    // from several sections is converted only once.
    private val partCache = HashMap<String, String>()

    /**
     * Returns null when the main part can't be read or has no document or body element; otherwise
     * returns the HTML together with pageCount as it stands after rendering.
     */
    fun convert(): HtmlResult? {
        val mainPath = DocumentPathFinder.findMainDocumentPath(zip)
        val root = readXmlPart(zip, mainPath) ?: return null
        val document = root.findChild("document") ?: return null
        val body = document.findChild("body") ?: return null
        val docRels = readRelationships(zip, mainPath)
        // The theme is read first because styles and numbering are both built with it; a missing
        // part gives null to the reader.
        theme = Theme.readTheme(findPartByType(docRels, this, "theme"))
        styles = StyleSheet.readStyles(findPartByType(docRels, this, "styles"), theme)
        numbering = Numbering.readNumbering(findPartByType(docRels, this, "numbering"), theme)

        // page background (<w:background>), given as a theme colour or an explicit colour
        val pageBg = document.findChild("background")?.let { bg ->
            bg.getAttribute("themeColor")?.let { theme.getColor(it) } ?: parseHexColor(bg.getAttribute("color"))
        }

        // Shared by every section's main-body rendering and the only scope that honours editing;
        // headers, footers and notes each get their own scope with editing off.
        val context = RelationScope(docRels, editing)
        val sections = splitSections(body)
        val sectionsHtml = StringBuilder(64 * 1024)
        // The widest section decides the paged viewport width in buildHtml.
        var widestPage = 0f
        val numSections = sections.size
        // header/footer references are inherited: a section without its own
        // headerReference/footerReference reuses the most recent one
        var lastHeaderRefs: Map<String, String> = emptyMap()
        var lastFooterRefs: Map<String, String> = emptyMap()

        for ((index, section) in sections.withIndex()) {
            val layout = readPageLayout(section.sectPr)
            widestPage = maxOf(widestPage, layout.width)

            val ownHdr = collectPartRefs(section.sectPr, "headerReference", docRels)
            // Map plus keeps earlier types and lets this section's own types replace them. If
            // section 1 has default and first and section 2 has only default, section 2 gets its
            // own default and section 1's first.
            lastHeaderRefs = lastHeaderRefs + ownHdr
            val headers = lastHeaderRefs
            val ownFtr = collectPartRefs(section.sectPr, "footerReference", docRels)
            lastFooterRefs = lastFooterRefs + ownFtr
            val footers = lastFooterRefs
            // titlePg switched on marks the section with data-titlepg and adds the first-page
            // templates.
            val differentFirst = section.sectPr?.findChild("titlePg")?.onOffValue() == true

            sectionsHtml.append("<section class=\"fy-sec\" data-w=\"").append(formatFloat(layout.width))
                .append("\" data-h=\"").append(formatFloat(layout.height))
                .append("\" data-mt=\"").append(formatFloat(layout.marginTop))
                .append("\" data-mr=\"").append(formatFloat(layout.marginRight))
                .append("\" data-mb=\"").append(formatFloat(layout.marginBottom))
                .append("\" data-ml=\"").append(formatFloat(layout.marginLeft))
                .append("\" data-hd=\"").append(formatFloat(layout.header))
                .append("\" data-ft=\"").append(formatFloat(layout.footer)).append('"')
            if (differentFirst) sectionsHtml.append(" data-titlepg=\"1\"")
            sectionsHtml.append('>')
            if (!reflow) {
                // Default templates are written only when a default reference exists, whether the
                // section's own or inherited.
                headers["default"]?.let { appendPartTemplate(sectionsHtml, "fy-t-hdr", it) }
                footers["default"]?.let { appendPartTemplate(sectionsHtml, "fy-t-ftr", it) }
                if (differentFirst) {
                    // With a different first page the first-page templates are always written, and
                    // stay empty when no "first" reference exists.
                    appendPartTemplate(sectionsHtml, "fy-t-hdr1", headers["first"])
                    appendPartTemplate(sectionsHtml, "fy-t-ftr1", footers["first"])
                }
            }
            sectionsHtml.append("<div class=\"fy-flow\">")
            renderNodes(section.blocks, sectionsHtml, context, null)
            // Notes go inside the last section's flow so they come after all body content.
            if (index == numSections - 1) appendNotes(sectionsHtml, docRels)
            sectionsHtml.append("</div></section>")
        }

        val html = buildHtml(sectionsHtml, widestPage, pageBg)
        return HtmlResult(html, pageCount)
    }

    // ---- page geometry ----------------------------------------------------

    /** Page size and margins of a section; falls back to US Letter with 1" margins. */
    private fun readPageLayout(sectPr: XNode?): PageLayout {
        // With a null sectPr every value below falls back to its default.
        val pgSz = sectPr?.findChild("pgSz")
        val pgMar = sectPr?.findChild("pgMar")
        // Worked default: 12240 / 15 = 816 and 15840 / 15 = 1056, each then clamped to its range.
        val width = twipsToUnit(pgSz?.getIntAttribute("w") ?: 12240).coerceIn(200f, 4000f)
        val height = twipsToUnit(pgSz?.getIntAttribute("h") ?: 15840).coerceIn(200f, 6000f)
        val gutter = twipsToUnit(pgMar?.getIntAttribute("gutter"))
        // margins are capped at a third of the page, header/footer distances at a quarter
        val marginTop = twipsToUnit(abs(pgMar?.getIntAttribute("top") ?: 1440)).coerceAtMost(height / 3f)
        val marginRight = twipsToUnit(pgMar?.getIntAttribute("right") ?: 1440).coerceAtMost(width / 3f)
        val marginBottom = twipsToUnit(abs(pgMar?.getIntAttribute("bottom") ?: 1440)).coerceAtMost(height / 3f)
        // The gutter is added to the left margin before the cap of a third of the width, which is
        // 272 for the default width.
        val marginLeft = (twipsToUnit(pgMar?.getIntAttribute("left") ?: 1440) + gutter).coerceAtMost(width / 3f)
        val header = twipsToUnit(pgMar?.getIntAttribute("header") ?: 720).coerceAtMost(height / 4f)
        val footer = twipsToUnit(pgMar?.getIntAttribute("footer") ?: 720).coerceAtMost(height / 4f)
        return PageLayout(width, height, marginTop, marginRight, marginBottom, marginLeft, header, footer)
    }

    // ---- sections ---------------------------------------------------------

    private fun splitSections(body: XNode): List<SectionBlock> {
        val out = ArrayList<SectionBlock>()
        var current = ArrayList<XNode>()
        for (child in body.elementChildren) {
            if (child.name == "sectPr") continue
            current.add(child)
            // For a body of p1, p2 (with sectPr A), p3 and a body sectPr B, the sections are [p1,
            // p2] closed by A and [p3] closed by B.
            val boundary = if (child.name == "p") child.findChild("pPr")?.findChild("sectPr") else null
            if (boundary != null) {
                out.add(SectionBlock(current, boundary))
                current = ArrayList()
            }
        }
        out.add(SectionBlock(current, body.findChild("sectPr")))
        // drop empty sections, but always keep the first one
        return out.filterIndexed { i, s -> s.blocks.isNotEmpty() || i == 0 }
    }

    // ---- header/footer helpers -------------------------------------------

    /**
     * Append a header/footer as a `<template>`. The converted body of each part
     * is cached by path, since a part is often referenced by several sections.
     */
    private fun appendPartTemplate(sb: StringBuilder, cls: String, path: String?) {
        sb.append("<template class=\"").append(cls).append("\">")
        if (path != null) {
            // An unreadable part is cached as "", so later references to it reuse the empty
            // fragment without reading it again.
            val fragment = partCache.getOrPut(path) {
                // The part's root element; its children are the blocks to render.
                val converted = readXmlPart(zip, path)?.elementChildren?.firstOrNull()
                if (converted == null) "" else buildString {
                    // A header or footer resolves its own relationships, not those of the main
                    // document, and is never editable.
                    renderNodes(converted.elementChildren, this,
                        RelationScope(readRelationships(zip, path), editing = false), null)
                }
            }
            sb.append(fragment)
        }
        sb.append("</template>")
    }

    /** Map header/footer references of one type to their part paths. */
    private fun collectPartRefs(sectPr: XNode?, localName: String, rels: Map<String, Relationship>): Map<String, String> {
        if (sectPr == null) return emptyMap()
        val map = HashMap<String, String>()
        for (ref in sectPr.findChildren(localName)) {
            // References with no id, an external target or no target are skipped. A missing type
            // counts as "default", and with duplicate types the later one wins.
            val id = ref.getAttribute("id") ?: continue
            val rel = rels[id]?.takeIf { !it.isExternal } ?: continue
            val target = rel.target ?: continue
            map[ref.getAttribute("type") ?: "default"] = target
        }
        return map
    }

    // ---- page assembly ----------------------------------------------------

    /**
     * Emit `<div class="fy-notes">` with the footnotes and endnotes collected
     * while rendering the document.
     */
    private fun appendNotes(sb: StringBuilder, rels: Map<String, Relationship>) {
        // Nothing at all is written when no note was collected.
        if (footnotes.isEmpty() && endnotes.isEmpty()) return
        sb.append("<div class=\"fy-notes\"><div class=\"fy-notes-title\">").append(escapeXml(labels.separator)).append("</div>")
        for ((localName, ids) in listOf("footnotes" to footnotes, "endnotes" to endnotes)) {
            if (ids.isEmpty()) continue
            // The notes part is the first internal relationship whose type equals "footnotes" or
            // "endnotes"; when there is none, that kind of note is skipped.
            val rel = rels.values.firstOrNull { it.type == localName && !it.isExternal } ?: continue
            val partPath = rel.target ?: continue
            val part = readXmlPart(zip, partPath) ?: continue
            val partRels = readRelationships(zip, partPath)
            val root = part.elementChildren.firstOrNull() ?: continue
            // Children are keyed by their id attribute; with duplicate ids, associateBy keeps the
            // last one.
            val noteById = root.elementChildren.associateBy { it.getAttribute("id") }
            for ((id, num) in ids) {
                val note = noteById[id] ?: continue
                // For example, footnote number 3 gets the id fn-footnotes-3.
                sb.append("<div class=\"fy-note\" id=\"fn-").append(escapeXml(localName)).append('-').append(num).append("\">")
                // renderNodes can read the current number only while this note renders; it is
                // reset right after.
                noteNumber = num
                renderNodes(note.elementChildren, sb, RelationScope(partRels, editing = false), null)
                noteNumber = 0
                sb.append("</div>")
            }
        }
        sb.append("</div>")
    }

    private fun buildHtml(sectionsHtml: StringBuilder, widestPage: Float, pageBg: Int?): String {
        // Paged mode adds 32 to the widest page, so a page 816 wide gives width=848.
        val viewport = if (reflow) {
            "width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=5, user-scalable=yes"
        } else {
            // whole page visible on load; allow inspection up to 6×
            "width=${formatFloat(widestPage + 32f)}, minimum-scale=0.1, maximum-scale=6, user-scalable=yes"
        }
        // Falls back from the default run font to the theme's minor font, then to Calibri.
        val fontFamilyHint = cssFontFamily(styles.defaultRunProps.font ?: theme.minorFont ?: "Calibri")
        val pageColor = pageBg?.let { toHexColor(it) } ?: "#ffffff"
        val htmlClass = buildString {
            append(if (reflow) "fy-reflow" else "fy-paged")
            if (editing) append(" fy-edit")
        }
        val sb = StringBuilder(sectionsHtml.length + 12000)
        // The same nonce goes into the policy and onto the script tag, so the inline boot script
        // matches the policy. The __FONT__ and __PAGE__ placeholders in the CSS are filled here.
        sb.append("<!DOCTYPE html><html class=\"").append(htmlClass)
            .append("\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"").append(viewport).append("\">")
            // Only inline styles, nonce-tagged scripts and images from the document host are allowed.
            .append("<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; img-src https://office.viewer.example; style-src 'unsafe-inline'; script-src 'nonce-").append(nonce).append("'\">")
            .append("<style>").append(PageCss.get().replace("__FONT__", fontFamilyHint).replace("__PAGE__", pageColor)).append("</style>")
            .append("</head><body><div class=\"fy-doc\">").append(sectionsHtml).append("</div>")
            .append("<script nonce=\"").append(nonce).append("\">").append(PageCss.getBootScript())
        // The edit script is added to the same nonce-tagged script element.
        if (editing) sb.append(PageCss.getEditScript())
        sb.append("</script></body></html>")
        return sb.toString()
    }

    companion object {
        /**
         * Divides twips by 15, so 1440 becomes 96 and 720 becomes 48; null becomes 0.
         */
        private fun twipsToUnit(value: Int?): Float = (value ?: 0) / 15f

        /**
         * The renderer is passed in to reach its private zip. Returns the part of the first
         * internal relationship of that type, or null when there is none or it has no target.
         */
        private fun findPartByType(rels: Map<String, Relationship>, renderer: DocxDocumentRenderer, type: String): XNode? {
            val rel = rels.values.firstOrNull { it.type == type && !it.isExternal } ?: return null
            val target = rel.target ?: return null
            return readXmlPart(renderer.zip, target)
        }
    }
}
