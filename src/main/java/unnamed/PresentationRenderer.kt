/*
 * Renders a PPTX package, read from an open ZipFile, into one self-contained HTML document with
 * one block per slide. loadPresentation finds the presentation part, stores its relationships and
 * default text style, then walks the slide list and calls renderSlide for each slide. renderSlide
 * resolves the slide's layout and master through per-path caches, picks a color map and
 * background, and hands the master, layout and slide shape trees to ShapeSvgWriter, passing this
 * renderer back to it. The theme fallback and tableStyles both read the stored relationships and
 * keep their first result, so loadPresentation must run before either is read.
 */
package unnamed

import java.util.Locale
import java.util.zip.ZipFile

internal class PresentationRenderer(
  val zipFile: ZipFile,
  val labels: Labels,
  val presets: MutableMap<String, GeometryCatalog>,
) {
  /**
   * Set by loadPresentation from the presentation's defaultTextStyle element, and null until then.
   */
  var defaultTextStyle: XNode? = null
    private set
  /**
   * Relationships of the presentation part, filled by loadPresentation and read by the theme
   * fallback and loadTableStyles.
   */
  private var relationships: Map<String, Relationship> = emptyMap()
  private var themeCache: Theme? = null
  val cache = IdGenerator()
  /**
   * Keyed by part path. Kotlin's getOrPut treats a stored null as missing, so a part that yields
   * null is read again on each request.
   */
  private val masterCache = HashMap<String, ThemedTextStyles?>()
  private val layoutCache = HashMap<String, SlideLayout?>()
  /**
   * Made once per renderer, so the Content-Security-Policy nonce and the script tag's nonce in
   * wrapDocument match.
   */
  val nonce = ColorParser.randomToken()
  val tableStyles: Map<String, XNode> by lazy { loadTableStyles() }

  /**
   * Presentation-level theme, used only when a slide has no master theme, taken from the first
   * internal theme relationship of the presentation part.
   */
  private val theme: Theme get() = themeCache ?: run {
    val rel = relationships.values.firstOrNull { it.type == REL_PATH && !it.isExternal }
    Theme.fromElement(rel?.target?.let { ColorParser.readXmlPart(zipFile, it) }).also { themeCache = it }
  }

  // Table styles keyed by their upper-cased styleId.
  private fun loadTableStyles(): Map<String, XNode> {
    // Without an internal tableStyles relationship or a readable part, the result is an empty map.
    val path = relationships.values.firstOrNull { it.type == "tableStyles" && !it.isExternal }?.target
      ?: return emptyMap()
    val styles = ColorParser.readXmlPart(zipFile, path) ?: return emptyMap()
    // Styles without a styleId are dropped, and with duplicate ids toMap keeps the last one, so
    // callers must upper-case ids before lookup.
    return styles.descendants("tblStyle").mapNotNull { style ->
      style.getAttribute("styleId")?.let { it.uppercase(Locale.ROOT) to style }
    }.toMap()
  }

  /**
   * Returns the first background found, searching the slide, then its layout, then its master, and
   * falls back to white when none is found or the paint yields empty CSS.
   */
  fun backgroundCss(slide: XNode?, slideRels: Map<String, Relationship>, layout: SlideLayout?, master: ThemedTextStyles?, draw: ColorResolver): String {
    fun absoluteBackground(scope: Pair<XNode?, Map<String, Relationship>?>): Fill? {
      val root = scope.first ?: return null
      val background = root.findChildOrNull("cSld")?.findChildOrNull("bg") ?: return null
      val pr = background.findChildOrNull("bgPr")
      // An explicit bgPr fill is tried first; if it resolves to null, the bgRef theme reference is
      // used instead.
      val slots = if (pr != null) {
        StyleUtils.resolveFill(draw, StyleUtils.findFillChild(pr), null, scope.second, null)
      } else {
        null
      }
      return slots ?: ShapeSvgWriter.resolveFillRef(draw, background.findChildOrNull("bgRef"))
    }
    val scopes = listOf(
      slide to slideRels,
      layout?.part?.root to layout?.part?.relationships,
      master?.part?.root to master?.part?.relationships,
    )
    for (slot in scopes) {
      val slots = absoluteBackground(slot) ?: continue
      val css = StyleUtils.paintToCss(slots)
      return if (css.isEmpty()) "background:#fff;" else css
    }
    return "background:#fff;"
  }

  /**
   * Same outer markup as renderSlide, but with a blank white stage and no notes; index is
   * zero-based, so index 0 gives id "s0" and caption 1.
   */
  fun placeholderSlideHtml(index: Int, width: Float, height: Float): String {
    val n = index + 1
    return buildString {
      append("<div class=\"fy-slide\" id=\"s").append(index).append("\" data-i=\"").append(index)
      append("\" role=\"group\" aria-label=\"").append(ColorParser.escapeXml(slideNumberLabel(n))).append("\">")
      append("<div class=\"fy-frame\"><div class=\"fy-stage\" style=\"width:").append(ColorParser.formatFloat(width))
      append("px;height:").append(ColorParser.formatFloat(height)).append("px;background:#fff\"></div></div>")
      append("<div class=\"fy-cap\"><span>").append(n).append("</span></div></div>")
    }
  }

  /**
   * A layout's master comes from the layout's own relationships, and its overrideClrMapping, if
   * present, later replaces the master's color map.
   */
  private fun loadLayout(path: String): SlideLayout? = layoutCache.getOrPut(path) {
    ColorParser.readXmlPart(zipFile, path)?.findChildOrNull("sldLayout")?.let { layout ->
      val rels = ColorParser.readRelationships(zipFile, path)
      val master = rels.values.firstOrNull { it.type == MASTER_PATH && !it.isExternal }?.target
        ?.let(::loadMaster)
      val overrideMap = layout.findChildOrNull("clrMapOvr")
        ?.findChildOrNull("overrideClrMapping")?.let(::readColorMap)
      SlideLayout(SlidePart(path, layout, rels), master, overrideMap)
    }
  }

  /**
   * Each master carries its own theme from its relationships, separate from the presentation-level
   * theme.
   */
  private fun loadMaster(path: String): ThemedTextStyles? = masterCache.getOrPut(path) {
    ColorParser.readXmlPart(zipFile, path)?.findChildOrNull("sldMaster")?.let { master ->
      val rels = ColorParser.readRelationships(zipFile, path)
      val theme = Theme.fromElement(rels.values.firstOrNull { it.type == THEME_PATH && !it.isExternal }
          ?.target?.let { ColorParser.readXmlPart(zipFile, it) })
      // Without a clrMap on the master the default mapping applies.
      val clrMap = master.findChildOrNull("clrMap")?.let(::readColorMap) ?: schemeToThemeKey
      ThemedTextStyles(SlidePart(path, master, rels), theme, clrMap)
    }
  }

  /**
   * Returns HTML paragraphs from the body placeholder of the slide's notes part, or null when
   * there is no notes part, no body shape, or only blank text.
   */
  private fun extractNotes(rels: Map<String, Relationship>): String? {
    val rel = rels.values.firstOrNull { it.type == NOTES_REL_PATH && !it.isExternal }?.target ?: return null
    val notes = ColorParser.readXmlPart(zipFile, rel) ?: return null
    val body = notes.descendants("sp").firstOrNull {
      ShapeSvgWriter.getPlaceholderRef(it)?.getAttribute("type") == "body"
    } ?: return null
    val paragraphs = body.findChildOrNull("txBody")?.findChildren("p")?.map { p ->
      p.getElementChildren().joinToString("") { extractText(it) }
    } ?: return null
    // With no paragraphs, or only whitespace ones, the slide is treated as having no notes.
    if (paragraphs.isEmpty() || paragraphs.all { it.isBlank() }) return null
    return buildString {
      // Trailing blank paragraphs are dropped: for ["a", "", " "] the last non-blank index is 0,
      // so only "a" is kept. Empty paragraphs before that become a lone line break.
      for (p in paragraphs.take(paragraphs.indexOfLast { !it.isBlank() } + 1)) {
        append("<p>")
        append(if (p.isEmpty()) "<br>" else ColorParser.escapeXml(p).replace("\n", "<br>"))
        append("</p>")
      }
    }
  }

  fun wrapDocument(content: StringBuilder, width: Float, height: Float): String {
    // Capacity leaves about 16,000 characters for the shell, styles and script around the slide
    // content.
    return buildString(content.length + 16_000) {
      append("<!DOCTYPE html><html class=\"fy-list\"><head><meta charset=\"utf-8\">")
      append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=6, user-scalable=yes\">")
      // The policy allows images from one origin, inline styles, and only the script carrying this
      // renderer's nonce.
      append("<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; img-src ")
      append("https://office.viewer.example"); append("; style-src 'unsafe-inline'; script-src 'nonce-"); append(nonce); append("'\">")
      append("<style>").append(SlideDeckAssets.css).append("</style></head><body>")
      append("<div class=\"fy-deck\" data-w=\"").append(ColorParser.formatFloat(width))
      append("\" data-h=\"").append(ColorParser.formatFloat(height)).append("\">")
      append(content)
      append("</div><script nonce=\"").append(nonce).append("\">").append(SlideDeckAssets.script)
      append("</script></body></html>")
    }
  }

  /**
   * Render the PPTX to an HTML document. Returns null when there is no readable presentation part or no slides. Slides whose own rendering throws are replaced by an empty placeholder so one bad slide cannot lose the rest of the deck.
   */
  fun loadPresentation(): RenderResult? {
    // The main part comes from the package root's officeDocument relationship when that entry
    // exists, otherwise from the conventional path.
    val root = ColorParser.readRelationships(zipFile, "").values
        .firstOrNull { it.type == OFFICE_DOCUMENT_REL && !it.isExternal }
        ?.target?.takeIf { zipFile.getEntry(it) != null } ?: "ppt/presentation.xml"
    val document = ColorParser.readXmlPart(zipFile, root)?.findChildOrNull("presentation") ?: return null
    relationships = ColorParser.readRelationships(zipFile, root)
    defaultTextStyle = document.findChildOrNull("defaultTextStyle")
    val size = document.findChildOrNull("sldSz")
    // A missing sldSz falls back to the default EMU size, and each side is clamped to 100..10,000
    // pixels.
    val width = ColorParser.emuToPixels(size?.getLongAttribute("cx") ?: 9_144_000L).coerceIn(100f, 10_000f)
    val height = ColorParser.emuToPixels(size?.getLongAttribute("cy") ?: 6_858_000L).coerceIn(100f, 10_000f)
    // This number, plus the slide's position, is passed to diagram bindings; captions and labels
    // still count from 1.
    val firstNumber = document.getIntAttribute("firstSlideNum") ?: 1
    val list = document.findChildOrNull("sldIdLst")?.findChildren("sldId")
        ?.mapNotNull { entry ->
          val id = entry.getAttribute("r:id") ?: entry.getAttribute("id")
          // Entries with no matching relationship, an external target or a target not in the zip
          // are skipped.
          relationships[id]?.takeIf { !it.isExternal }?.target?.takeIf { zipFile.getEntry(it) != null }
        }?.take(2000) ?: return null
    if (list.isEmpty()) return null
    // First index of each slide part; duplicate references keep the earliest one.
    val slidePartToIndex = HashMap<String, Int>(list.size * 2)
    // For the list [a, b, a], a maps to 0 and b to 1.
    list.forEachIndexed { i, path -> slidePartToIndex.putIfAbsent(path, i) }
    val content = StringBuilder(256 * 1024)
    var hasNotes = false
    for ((i, part) in list.withIndex()) {
      // Any exception in one slide is caught and that slide becomes a placeholder, so the slide
      // count stays equal to the list size.
      val rendered = runCatching { renderSlide(i, part, firstNumber + i, slidePartToIndex, width, height) }.getOrNull()
      if (rendered == null) {
        content.append(placeholderSlideHtml(i, width, height))
      } else {
        content.append(rendered.first)
        if (rendered.second) hasNotes = true
      }
    }
    return RenderResult(wrapDocument(content, width, height), list.size, hasNotes)
  }

  // Render one slide to HTML and report whether it carries speaker notes.
  private fun renderSlide(index: Int, path: String, number: Int, slideIndex: Map<String, Int>, width: Float, height: Float): Pair<String, Boolean> {
    // A missing or unreadable slide part still renders its layout and master shapes and
    // background.
    val slide = ColorParser.readXmlPart(zipFile, path)?.findChildOrNull("sld")
    val slideRels = ColorParser.readRelationships(zipFile, path)
    val layout = slideRels.values.firstOrNull { it.type == LAYOUT_PATH && !it.isExternal }
        ?.target?.let(::loadLayout)
    val master = layout?.master
    val theme = master?.theme ?: this.theme
    // Color map precedence: slide override, then layout override, then the master's map, then the
    // default mapping.
    var clrMap = master?.colorMap ?: schemeToThemeKey
    layout?.colorOverride?.let { clrMap = it } // overrideClrMapping
    slide?.findChildOrNull("clrMapOvr")?.findChildOrNull("overrideClrMapping")?.let { clrMap = readColorMap(it) }
    val rs = ColorResolver(theme, clrMap)
    // A missing show attribute means visible; hidden slides are still rendered, only marked.
    val hidden = slide?.getAttribute("show")?.let { !ShapeUtils.parseBoolean(it) } ?: false

    var hasNotes = false
    val html = buildString(16 * 1024) {
      append("<div class=\"fy-slide\" id=\"s").append(index).append("\" data-i=\"").append(index).append("\"")
      if (hidden) append(" data-hidden=\"1\"")
      append(" role=\"group\" aria-label=\"").append(ColorParser.escapeXml(slideNumberLabel(index + 1))).append("\">")
      append("<div class=\"fy-frame\"><div class=\"fy-stage\" style=\"width:")
      append(ColorParser.formatFloat(width)).append("px;height:").append(ColorParser.formatFloat(height)).append("px;")
      append(backgroundCss(slide, slideRels, layout, master, rs)).append("\">")
      // Master shapes need showMasterSp left unset or true on both the slide and the layout, while
      // layout shapes need it only on the slide; neither renders without a layout.
      if ((slide?.getAttribute("showMasterSp")?.let(ShapeUtils::parseBoolean) ?: true) && layout != null) {
        if (master != null && (layout.part.root.getAttribute("showMasterSp")?.let(ShapeUtils::parseBoolean) ?: true)) {
          master.part.shapeTree?.let { tree ->
            val dgm = DiagramBinding(rs, master.part.relationships, number, slideIndex)
            ShapeSvgWriter.renderChildren(this@PresentationRenderer, tree, RenderContext(dgm, master, layout, false, true, RenderTransform.Identity), this)
          }
        }
        layout.part.shapeTree?.let { tree ->
          val dgm = DiagramBinding(rs, layout.part.relationships, number, slideIndex)
          ShapeSvgWriter.renderChildren(this@PresentationRenderer, tree, RenderContext(dgm, master, layout, false, true, RenderTransform.Identity), this)
        }
      }
      slide?.findChildOrNull("cSld")?.findChildOrNull("spTree")?.let { tree ->
        val dgm = DiagramBinding(rs, slideRels, number, slideIndex)
        ShapeSvgWriter.renderChildren(this@PresentationRenderer, tree, RenderContext(dgm, master, layout, true, false, RenderTransform.Identity), this)
      }
      // The caption shows the one-based position, not firstSlideNum.
      append("</div></div><div class=\"fy-cap\"><span>").append(index + 1).append("</span>")
      if (hidden) append("<span class=\"fy-hid\">").append(ColorParser.escapeXml(labels.hiddenLabel)).append("</span>")
      append("</div>")
      // A failure while reading notes drops only the notes, not the slide.
      val notes = runCatching { extractNotes(slideRels) }.getOrNull()
      if (notes != null) {
        hasNotes = true
        append("<div class=\"fy-notes\">").append(notes).append("</div>")
      }
      append("</div>")
    }
    return html to hasNotes
  }

  /**
   * A format string that String.format rejects falls back to the bare number.
   */
  fun slideNumberLabel(number: Int): String = runCatching {
    String.format(labels.slideNumberFormat, number)
  }.getOrDefault(number.toString())

  companion object ColorMapHelper {
    private const val LAYOUT_PATH = "slideLayout"
    private const val MASTER_PATH = "slideMaster"
    private const val THEME_PATH = "theme"
    private const val REL_PATH = THEME_PATH
    private const val OFFICE_DOCUMENT_REL = "officeDocument"
    private const val NOTES_REL_PATH = "notesSlide"
    val schemeColorNames = setOf("bg1", "tx1", "bg2", "tx2", "accent1", "accent2", "accent3", "accent4", "accent5", "accent6", "hlink", "folHlink")
    // Default mapping from slide color names to theme color names.
    val schemeToThemeKey = mapOf("bg1" to "lt1", "tx1" to "dk1", "bg2" to "lt2", "tx2" to "dk2",
      "accent1" to "accent1", "accent2" to "accent2", "accent3" to "accent3", "accent4" to "accent4",
      "accent5" to "accent5", "accent6" to "accent6", "hlink" to "hlink", "folHlink" to "folHlink")

    // Starts from the default mapping and overrides only the known scheme names, so bg1="dk1"
    // remaps bg1 while other attributes are ignored.
    fun readColorMap(node: XNode): Map<String, String> {
      val out = HashMap(schemeToThemeKey)
      for ((k, v) in node.getAttributes()) if (k in schemeColorNames) out[k] = v
      return out
    }

    // Plain text of a paragraph child: runs and fields give their text, line breaks a newline.
    private fun extractText(node: XNode): CharSequence = when (node.getLocalName()) {
      "r", "fld" -> node.findChildOrNull("t")?.getTextContent() ?: ""
      "br" -> "\n"
      else -> ""
    }
  }
}
