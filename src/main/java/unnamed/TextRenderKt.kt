/*
 * Turns presentation text bodies (p paragraphs holding r, br and fld runs) into HTML with inline
 * CSS. writeTextBox builds the positioned box from a BodyProps (made by parseBodyProps) and hands
 * off to writeParagraphs. writeParagraphs merges layered list styles through buildParagraphProps
 * and applyListParagraph, then applies each run's own properties with applyRunProps. It works out
 * bullet or auto-number markers using per-level counters and writes each run as a span styled by
 * writeRunStyle. With normAutofit, font sizes become calc() expressions on the --fs variable,
 * which works only because writeTextBox sets --fs on the enclosing div.
 */
package unnamed

import java.io.IOException
import java.util.Locale

// Glyphs followed by a text presentation selector so they are not drawn as emoji.
val checkGlyphs: Set<String> = setOf("▶", "◀", "✔", "☑", "✖", "✓")

/**
 * Scales the point size by the --fs custom property, which writeTextBox sets from box.fontScale;
 * 18f becomes "calc(var(--fs) * 18pt)" with the number rendered by formatFloat.
 */
fun toCssFontSize(pt: Float): String =
    "calc(var(--fs) * ${pt.formatFloat()}pt)"

/**
 * Used instead of toCssFontSize when the box has no shrink-on-overflow autofit, so sizes stay
 * absolute.
 */
fun toPoints(pt: Float): String = "${pt.formatFloat()}pt"

// Maps symbol-font code points (also the U+F000..U+F0FF private-use range) to Unicode glyphs.
fun mapBulletChar(char: String, font: String?): String {
	// An empty string falls back to the default bullet.
	val first = char.firstOrNull() ?: return "•"
	val code = first.code
	val lower = font?.lowercase().orEmpty()
	// Because && binds tighter than ||, a code in the U+F000..U+F0FF range is remapped even when
	// the font is null or not a symbol font.
	if (font != null && isSymbolFont(font) || code in 0xF000..0xF0FF) {
		// Keeps only the low byte of private-use codes, so U+F0FC becomes 0xFC, which the default
		// branch turns into U+2714.
		val symbolCode = if (code in 0xF000..0xF0FF) code and 0xFF else code
		val replacement = when {
			// lower is empty for a null font, so such characters always reach the generic branch
			// below.
			lower.startsWith("wingdings 3") -> when (symbolCode) {
				0x74 -> "\u25C0"; 0x77 -> "\u25B7"; 0x70 -> "\u25B2"; 0x71 -> "\u25BC"
				0x72 -> "\u25B3"; 0x73 -> "\u25BD"; 0x76 -> "\u25C1"; else -> "\u25B6"
			}
			// The "wingdings 3" and "wingdings 2" prefixes are tested before the generic branch;
			// plain Wingdings and every other symbol font use the generic table.
			lower.startsWith("wingdings 2") -> when (symbolCode) {
				0x97, 0x98, 0x99, 0x9A -> "\u25CF"; 0xA2, 0xA3, 0xA4 -> "\u25A0"; 0xF0, 0xF1, 0xF2 -> "\u25C6"; else -> "\u25AA"
			}
			else -> when (symbolCode) {
				0x6C -> "\u25CF"
				0x9F -> "\u2022"
				0xE0, 0xE8 -> "\u2794"
				0x77 -> "\u2B25"
				0xA4 -> "\u25C9"
				0xFC -> "\u2714"
				0xFE -> "\u2611"
				0xF0 -> "\u21E8"
				0x75 -> "\u25C6"
				else -> DocxStyleResolver.symbolCharToString(char)
			}
		}
		// Check and arrow glyphs get U+FE0E appended, as the checkGlyphs comment describes.
		return if (replacement in checkGlyphs) "$replacement\uFE0E" else replacement
	}
	// Characters outside symbol fonts and the private-use range are returned unchanged.
	return char
}

/**
 * Emits run text as escaped HTML, turning vertical tabs into br tags.
 */
fun appendTextWithBreaks(out: StringBuilder, text: String, font: String?) {
	// Mapping depends only on the font here, so private-use characters in a non-symbol font are
	// not remapped by this path.
	val mapped = if (font != null && isSymbolFont(font))
		text.map { mapBulletChar(it.toString(), font) }.joinToString("")
	else text
	var start = 0
	// Vertical tab marks a soft line break inside a run.
	while (true) {
		val index = mapped.indexOf('\u000B', start)
		if (index < 0) {
			out.append(mapped.substring(start).escapeXml())
			return
		}
		out.append(mapped.substring(start, index).escapeXml()).append("<br>")
		// Skips past the tab so the next search starts after it.
		start = index + 1
	}
}

/**
 * The test ignores case; "symbol" and "marlett" must match exactly, while the other names match as
 * prefixes.
 */
fun isSymbolFont(font: String): Boolean {
	val lower = font.lowercase()
	return lower.startsWith("wingdings") ||
		lower == "symbol" ||
		lower.startsWith("webdings") ||
		lower == "marlett" ||
		lower.startsWith("monotype sorts") ||
		lower.startsWith("zapf dingbats")
}

/**
 * The scheme's prefix picks the numeral style and its suffix picks the punctuation. Example:
 * "arabicPeriod" with 3 matches no prefix, so base is "3", and the Period suffix gives "3.".
 */
fun formatAutoNumber(value: Int, scheme: String): String {
	val base = when {
		scheme.startsWith("romanUc") -> DocxStyleResolver.formatNumber(value, "upperRoman")
		scheme.startsWith("romanLc") -> DocxStyleResolver.formatNumber(value, "lowerRoman")
		scheme.startsWith("alphaUc") -> DocxStyleResolver.formatNumber(value, "upperLetter")
		scheme.startsWith("alphaLc") -> DocxStyleResolver.formatNumber(value, "lowerLetter")
		// Must come before the general circleNum prefix, which also matches this name. Values
		// 1..10 map onward from U+2776, so 3 gives U+2778; any other value prints as plain digits.
		scheme == "circleNumWdBlackPlain" ->
			if (value in 1..10) ('\u2776' + value - 1).toString() else value.toString()
		scheme.startsWith("circleNum") -> DocxStyleResolver.formatNumber(value, "decimalEnclosedCircle")
		else -> value.toString()
	}
	return when {
		scheme.endsWith("ParenBoth") -> "($base)"
		scheme.endsWith("ParenR") -> "$base)"
		scheme.endsWith("Period") -> "$base."
		scheme.endsWith("Minus") -> "$base-"
		else -> base
	}
}

/**
 * Guesses a CSS weight from words in the font name; null gives 400.
 */
fun fontWeightOf(font: String?): Int {
	val lower = font?.lowercase().orEmpty()
	// Order matters: "semilight" and "extralight" are tested before "light", and "semibold" before
	// the bold checks. "Segoe UI Semilight" gives 350 and "Arial Black" gives 900.
	return when {
		"semilight" in lower -> 350
		"extralight" in lower || "ultralight" in lower || "thin" in lower || "hairline" in lower -> 200
		"light" in lower -> 300
		"semibold" in lower || "demibold" in lower || "demi" in lower -> 600
		"extrabold" in lower || "ultrabold" in lower -> 800
		"black" in lower || "heavy" in lower -> 900
		"medium" in lower -> 500
		// Only a trailing " bold" word counts, so "Arial Bold" gives 700 but a name merely
		// containing "bold" elsewhere gives 400.
		lower.endsWith(" bold") -> 700
		else -> 400
	}
}

/**
 * True when any paragraph has an r or fld run with non-empty t text, or has a slide-number field
 * even without text. A null body, or one holding only br nodes, gives false.
 */
fun hasRenderableText(txBody: XNode?): Boolean =
	txBody != null && txBody.findChildren("p").any { paragraph ->
		collectRunNodes(paragraph).any { run ->
			val text = (run.findChild("t")?.text?.length ?: 0) > 0
			(run.tag == "r" || run.tag == "fld") && text ||
				(run.tag == "fld" && run.getAttribute("type") == "slidenum")
		}
	}

/**
 * Flattens runs, breaks and fields in document order. For AlternateContent it takes the first
 * Choice whose requirement isRequirementSupported accepts, otherwise the Fallback, and keeps only
 * that branch's direct r, br and fld children.
 */
fun collectRunNodes(paragraph: XNode): List<XNode> = ArrayList<XNode>(paragraph.children.size).apply {
	for (child in paragraph.elementChildren) {
		when (child.tag) {
			"r", "br", "fld" -> add(child)
			"AlternateContent" -> (child.findChildren("Choice").firstOrNull { isRequirementSupported(it) }
				?: child.findChild("Fallback"))?.elementChildren?.forEach { item ->
					if (item.tag == "r" || item.tag == "br" || item.tag == "fld") add(item)
				}
		}
	}
}

/**
 * Case-sensitive: only "1", "true" and "on" are true; null and any other value give false.
 */
fun parseBoolean(value: String?): Boolean = value == "1" || value == "true" || value == "on"

// "50%" is a plain percentage; bare values are in thousandths of a percent.
fun parsePercent(raw: String?): Float? {
	// Whitespace is trimmed first; a null input gives null.
	val value = raw?.trim() ?: return null
	// "50%" and "50000" both give 0.5; text that is not numeric gives null.
	return if (value.endsWith("%")) value.dropLast(1).toFloatOrNull()?.div(100f) else value.toFloatOrNull()?.div(100000f)
}

/**
 * Returns attribute text to splice into the run's opening span tag, or null when the link is not
 * rendered.
 */
fun hyperlinkAttributes(ctx: DiagramBinding, hlink: XNode?): String? {
	if (hlink == null) return null
	val action = hlink.getAttribute("action").orEmpty()
	// Show-jump actions are decided from the jump= parameter alone, with no relationship lookup;
	// an unknown jump value gives null.
	if (action.startsWith("ppaction://hlinkshowjump")) {
		return when (action.substringAfter("jump=", "")) {
			"nextslide" -> " data-go=\"next\""
			"previousslide" -> " data-go=\"prev\""
			"firstslide" -> " data-go=\"first\""
			"lastslide" -> " data-go=\"last\""
			else -> null
		}
	}
	// Every other action needs a non-empty id that exists in ctx.relationships.
	val relation = hlink.getAttribute("id")?.takeIf { it.isNotEmpty() }?.let { ctx.relationships[it] } ?: return null
	return when {
		// Slide jumps resolve the relationship target through slideIds; a target not found there
		// gives null.
		action.startsWith("ppaction://hlinksldjump") -> ctx.slideIds[relation.target]?.let { " data-go=\"$it\"" }
		(action.isEmpty() || action.startsWith("ppaction://hlinkfile")) && relation.isExternal -> {
			val target = relation.target.trim()
			// substringBefore gives "" when there is no colon, so relative targets are dropped;
			// only http, https and mailto targets are kept, escaped.
			val scheme = target.substringBefore(':', "").lowercase()
			if (scheme == "http" || scheme == "https" || scheme == "mailto") " data-href=\"${target.escapeXml()}\"" else null
		}
		else -> null
	}
}

/**
 * The "hlink" theme role can be renamed through colorOverrides; the resolved color is always fully
 * opaque.
 */
fun hyperlinkColor(ctx: DiagramBinding): Pair<Int, Float>? {
	val theme = ctx.drawContext.themeHolder.theme
	val role = ctx.drawContext.colorOverrides["hlink"] ?: "hlink"
	return theme.getColor(role)?.let { it.toInt() to 1f }
}

fun parseSpacing(node: XNode): TextSpacing? {
	// spcPct wins; if its value cannot be parsed, the code falls through to spcPts.
	node.findChild("spcPct")?.let { parsePercent(it.getAttribute("val"))?.let { percent -> TextSpacing(percent, null) } }?.let { return it }
	// spcPts is in hundredths of a point, so 600 gives 6pt.
	return node.findChild("spcPts")?.getIntAttribute("val")?.let { TextSpacing(null, it / 100f) }
}

/**
 * Point spacing is written as absolute pt and is not scaled. Percent spacing is multiplied by the
 * font size and the 1.2 line factor before toCss: 0.5 with size 20 gives toCss(12). Zero or
 * negative values give null.
 */
fun spacingToCss(spacing: TextSpacing?, fontSize: Float, toCss: (Float) -> String): String? = when {
	spacing == null -> null
	spacing.points != null -> if (spacing.points > 0f) "${spacing.points.formatFloat()}pt" else null
	spacing.percent != null -> if (spacing.percent > 0f) toCss(spacing.percent * fontSize * 1.2f) else null
	else -> null
}

/**
 * Only attributes and children that are present overwrite target, so calling this once per layer
 * lets later layers win.
 */
fun applyListParagraph(ctx: ColorResolver, target: ParagraphProps, node: XNode?) {
	if (node == null) return
	node.getAttribute("algn")?.let { target.align = it }
	node.getLongAttribute("marL")?.let { target.marginLeft = it.emuToPixels() }
	node.getLongAttribute("indent")?.let { target.indent = it.emuToPixels() }
	node.getAttribute("rtl")?.let { target.rtl = parseBoolean(it) }
	node.getLongAttribute("defTabSz")?.let { target.defTabSize = it.emuToPixels() }
	// Children are applied in document order, so a later bullet element replaces an earlier one.
	for (child in node.elementChildren) {
		when (child.tag) {
			"defRPr" -> applyRunProps(ctx, target.defaultRunProps, child)
			"buNone" -> target.bullet = Bullet.None
			"buBlip" -> target.bullet = Bullet.Char("\u2022")
			"buChar" -> target.bullet = Bullet.Char(child.getAttribute("char")?.takeIf { it.isNotEmpty() } ?: "\u2022")
			"buFont" -> target.bulletFont = ctx.themeHolder.resolveFont(child.getAttribute("typeface"))
			"buFontTx" -> target.bulletFont = null
			"buClr" -> target.bulletColor = ctx.colorOf(child.findFirstMatchingChild())
			"buClrTx" -> target.bulletColor = null
			"buSzPct" -> {
				// Percent and point bullet sizes exclude each other; an unparseable percent falls
				// back to 100%.
				target.bulletSizePct = parsePercent(child.getAttribute("val")) ?: 1f
				target.bulletSizePts = null
			}
			"buSzPts" -> {
				// Hundredths of a point; a missing val gives 12pt.
				target.bulletSizePts = (child.getIntAttribute("val") ?: 1200) / 100f
				target.bulletSizePct = null
			}
			"buSzTx" -> {
				// Clearing both makes the marker follow the text size.
				target.bulletSizePct = null
				target.bulletSizePts = null
			}
			"lnSpc" -> target.lineSpacing = parseSpacing(child) ?: target.lineSpacing
			"spcBef" -> target.spaceBefore = parseSpacing(child) ?: target.spaceBefore
			"spcAft" -> target.spaceAfter = parseSpacing(child) ?: target.spaceAfter
			"buAutoNum" -> target.bullet = Bullet.AutoNum(child.getAttribute("type") ?: "arabicPeriod", child.getIntAttribute("startAt") ?: 1)
		}
	}
}

/**
 * Overwrites only what the node specifies, so the caller's copy of the inherited defaults
 * survives.
 */
fun applyRunProps(ctx: ColorResolver, target: RunProps, node: XNode?) {
	if (node == null) return
	// sz is in hundredths of a point: 1800 gives 18f; zero or negative sizes are ignored.
	node.getIntAttribute("sz")?.let { if (it > 0) target.size = it / 100f }
	node.getAttribute("b")?.let { target.bold = parseBoolean(it) }
	node.getAttribute("i")?.let { target.italic = parseBoolean(it) }
	node.getAttribute("u")?.let { target.underline = it }
	node.getAttribute("strike")?.let { target.strike = it }
	// baseline uses parsePercent's thousandths scale: "30000" gives 0.3, read as a superscript
	// offset by writeRunStyle.
	node.getAttribute("baseline")?.let { parsePercent(it)?.let { value -> target.baseline = value } }
	node.getAttribute("cap")?.let { target.cap = it }
	// Character spacing is also in hundredths of a point.
	node.getIntAttribute("spc")?.let { target.charSpacing = it / 100f }
	for (child in node.elementChildren) {
		// noFill sets color 0 with alpha 0, and a gradient uses only its first stop's color. A
		// highlight is assigned directly, so a null colorOf result clears an inherited highlight.
		when (child.tag) {
			"noFill" -> target.color = 0 to 0f
			"solidFill" -> ctx.colorOf(child.findFirstMatchingChild())?.let { target.color = it }
			"gradFill" -> (child.findChild("gsLst")?.findChildren("gs")?.firstOrNull())?.let { stop -> ctx.colorOf(stop.findFirstMatchingChild())?.let { color -> target.color = color } }
			"latin" -> ctx.themeHolder.resolveFont(child.getAttribute("typeface"))?.let { target.latinFont = it }
			"ea" -> ctx.themeHolder.resolveFont(child.getAttribute("typeface"))?.let { target.eaFont = it }
			"sym" -> ctx.themeHolder.resolveFont(child.getAttribute("typeface"))?.let { target.symFont = it }
			"highlight" -> target.highlight = ctx.colorOf(child.findFirstMatchingChild())
			"ln" -> target.outline = StyleUtils.parseStroke(ctx, listOf(child), null)
			"effectLst" -> target.textShadow = StyleUtils.outerShadowCss(ctx, child, null)
		}
	}
}

/**
 * Applies the layers in list order, so later layers override earlier ones.
 */
fun buildParagraphProps(ctx: ColorResolver, layers: List<TextStyleSource>, level: Int): ParagraphProps {
	val target = ParagraphProps()
	// Level 0 reads "lvl1pPr", and so on up to "lvl9pPr" for level 8.
	val levelTag = "lvl${level + 1}pPr"
	for (layer in layers) {
		when (layer) {
			is TextStyleSource.LstStyleSource -> {
				// Within a layer, the level-specific properties are applied after defPPr so they
				// take precedence.
				applyListParagraph(ctx, target, layer.node.findChild("defPPr"))
				applyListParagraph(ctx, target, layer.node.findChild(levelTag))
			}
			is TextStyleSource.FontRefStyle -> {
				layer.bold?.let { target.defaultRunProps.bold = it }
				layer.italic?.let { target.defaultRunProps.italic = it }
				layer.font?.let { target.defaultRunProps.latinFont = it }
				layer.color?.let { target.defaultRunProps.color = it }
			}
		}
	}
	return target
}

@Throws(IOException::class)
fun writeParagraphs(ctx: DiagramBinding, txBody: XNode, layers: List<TextStyleSource>, box: BodyProps, out: StringBuilder) {
	// Shrink autofit (autofit 1) makes every size relative to --fs; other modes use plain points.
	val scale: (Float) -> String = if (box.autofit == 1) ::toCssFontSize else ::toPoints
	// Per-level state for levels 0..8: cached base properties, the current auto-number value, and
	// the scheme it was counted under.
	val paragraphs = Array<ParagraphProps?>(9) { null }
	val counters = IntArray(9)
	val lastAutoNum = arrayOfNulls<String?>(9)
	val children = txBody.findChildren("p")
	var paragraphIndex = 0
	for (paragraphNode in children) {
		paragraphIndex++
		val pPr = paragraphNode.findChild("pPr")
		// Out-of-range levels are clamped, so they can index these arrays.
		val level = (pPr?.getIntAttribute("lvl") ?: 0).coerceIn(0, 8)
		// Base properties for a level are built once and reused for later paragraphs at that
		// level.
		val base = paragraphs[level] ?: buildParagraphProps(ctx.drawContext, layers, level).also { paragraphs[level] = it }
		// The paragraph's own pPr is applied to a copy, not to the cached base.
		val paragraph = base.copy()
		applyListParagraph(ctx.drawContext, paragraph, pPr)
		val runs = collectRunNodes(paragraphNode)
		// runProps and texts line up index by index with runs; breaks get null properties and
		// empty text.
		val runProps = runs.map { run ->
			if (run.tag == "br") null else paragraph.defaultRunProps.copy().also { applyRunProps(ctx.drawContext, it, run.findChild("rPr")) }
		}
		val texts = runs.map { run ->
			when {
				run.tag == "br" -> ""
				// Slide-number fields show ctx.slideNumber; other fields show their stored t text.
				run.tag == "fld" && run.getAttribute("type") == "slidenum" -> ctx.slideNumber.toString()
				else -> run.findChild("t")?.text ?: ""
			}
		}
		val hasText = texts.any { it.isNotEmpty() }
		var marker: String? = null
		// Paragraphs with no text leave the counters untouched, so they neither advance nor break
		// a numbered list.
		if (hasText) {
			marker = when (val bullet = paragraph.bullet) {
				is Bullet.AutoNum -> {
					// Counting continues only under the same scheme at the same level; otherwise
					// it restarts at startAt. Three "arabicPeriod" paragraphs give 1., 2., 3.
					val previous = if (lastAutoNum[level] == bullet.type && counters[level] > 0) counters[level] + 1 else bullet.startAt
					counters[level] = previous
					lastAutoNum[level] = bullet.type
					formatAutoNumber(counters[level], bullet.type)
				}
				else -> {
					// A non-numbered paragraph with text resets its level, so the next numbered
					// paragraph starts again at startAt.
					counters[level] = 0
					lastAutoNum[level] = null
					if (bullet is Bullet.Char) mapBulletChar(bullet.char, paragraph.bulletFont) else null
				}
			}
			// Any paragraph with text resets all deeper levels, so nested lists restart under each
			// new parent item.
			for (reset in level + 1..8) {
				counters[reset] = 0
				lastAutoNum[reset] = null
			}
		}
		// Properties from endParaRPr size paragraphs that hold no text.
		val paragraphEnd = paragraph.defaultRunProps.copy().also { applyRunProps(ctx.drawContext, it, paragraphNode.findChild("endParaRPr")) }
		// The first non-break run supplies marker defaults even when its own text is empty.
		val defaultRun = runProps.firstOrNull { it != null } ?: paragraphEnd
		// Largest size among runs that show text; falls back to the paragraph end properties.
		val fontSize = runs.indices.mapNotNull { index -> runProps[index]?.takeIf { texts[index].isNotEmpty() }?.let { it.size ?: 18f } }.maxOrNull()
			?: paragraphEnd.size ?: defaultRun.size ?: 18f
		// Also the base for bullet sizes and for percent paragraph spacing.
		val markerFontSize = defaultRun.size ?: 18f
		out.append("<p class=\"fy-p\" style=\"font-size:").append(scale(fontSize)).append(';')
		val rtl = paragraph.rtl == true
		// Explicit alignments win; otherwise right-to-left text aligns right.
		when (paragraph.align) {
			"ctr" -> out.append("text-align:center;")
			"r" -> out.append("text-align:right;")
			"just" -> out.append("text-align:justify;")
			"justLow", "dist", "thaiDist" -> out.append("text-align:justify;text-align-last:justify;")
			else -> if (rtl) out.append("text-align:right;")
		}
		if (rtl) out.append("direction:rtl;")
		// A negative margin is treated as zero.
		val margin = (paragraph.marginLeft ?: 0f).coerceAtLeast(0f)
		// A hanging indent can pull back no further than the margin: margin 20 with indent -30
		// gives -20.
		val indent = (paragraph.indent ?: 0f).coerceAtLeast(-margin)
		if (margin > 0f) {
			out.append(if (rtl) "padding-right:" else "padding-left:").append(margin.formatFloat()).append("px;")
		}
		if (indent != 0f) {
			out.append("text-indent:").append(indent.formatFloat()).append("px;")
		}
		val spacing = paragraph.lineSpacing
		if (spacing?.points != null) {
			out.append("line-height:").append(spacing.points.formatFloat()).append("pt;")
		} else {
			// Percent spacing minus lnSpcReduction, floored at 0.5, times 1.2: 1.0 with a
			// reduction of 0.2 gives a unitless 0.96.
			val multiplier = spacing?.percent ?: 1f
			out.append("line-height:").append((maxOf(0.5f, multiplier - box.lnSpcReduction) * 1.2f).formatFloat()).append(';')
		}
		// Space before the first paragraph and after the last is dropped unless spcFirstLastPara
		// is set.
		if (paragraphIndex > 1 || box.spcFirstLastPara) {
			spacingToCss(paragraph.spaceBefore, markerFontSize, scale)?.let { out.append("margin-top:").append(it).append(';') }
		}
		if (paragraphIndex < children.size || box.spcFirstLastPara) {
			spacingToCss(paragraph.spaceAfter, markerFontSize, scale)?.let { out.append("margin-bottom:").append(it).append(';') }
		}
		paragraph.defTabSize?.takeIf { it > 0f }?.let { out.append("tab-size:").append(it.formatFloat()).append("px;") }
		// Non-wrapping text keeps its whitespace and uses align-self, which has an effect only
		// inside a flex container.
		if (!box.wrap) {
			out.append("white-space:pre;")
			when (paragraph.align) {
				"ctr" -> out.append("align-self:center;")
				"r" -> out.append("align-self:flex-end;")
				else -> out.append("align-self:flex-start;")
			}
		}
		out.append("\">")
		if (marker != null) {
			// Only the default bullet glyph is enlarged by 1.3 and given line-height 0.
			val isBullet = marker == "•"
			// A point size overrides the percent, which is relative to markerFontSize: 20 at 0.8
			// gives 16, or 20.8 for the default bullet.
			val maxMarkerSize = (paragraph.bulletSizePts ?: markerFontSize * (paragraph.bulletSizePct ?: 1f)) * if (isBullet) 1.3f else 1f
			var markerSize = maxMarkerSize
			val markerColor = paragraph.bulletColor ?: defaultRun.color
			var markerFont = paragraph.bulletFont
			// mapBulletChar has already turned symbol codes into Unicode glyphs, so symbol fonts
			// are swapped for the run's Latin font or the theme's minor font.
			if (markerFont == null || isSymbolFont(markerFont)) {
				markerFont = defaultRun.latinFont ?: ctx.drawContext.themeHolder.theme.minorFont
			}
			out.append("<span class=\"fy-bu\" style=\"")
			// With a hanging indent, the marker's min-width fills the hang so the text lines up
			// with the margin.
			if (indent >= 0f) {
				out.append("margin-inline-end:.35em;")
			} else {
				out.append("box-sizing:border-box;min-width:").append((-indent).formatFloat()).append("px;padding-inline-end:.3em;")
			}
			out.append("font-size:").append(scale(markerSize)).append(";font-family:").append(fontFamilyCss(markerFont)).append(';')
			if (isBullet) out.append("line-height:0;")
			// Numbers are bold when the first run is bold.
			if (paragraph.bullet is Bullet.AutoNum && defaultRun.bold == true) out.append("font-weight:700;")
			markerColor?.let { out.append("color:").append(toCssColor(it.first, it.second)).append(';') }
			out.append("\">").append(marker.escapeXml()).append("</span>")
		}
		for (index in runs.indices) {
			val run = runs[index]
			if (run.tag == "br") {
				out.append("<br>")
				continue
			}
			val text = texts[index]
			if (text.isEmpty()) continue
			val props = runProps[index] ?: continue
			val hlinkClick = run.findChild("rPr")?.findChild("hlinkClick")
			val link = hyperlinkAttributes(ctx, hlinkClick)
			if (link != null) {
				// Linked runs take the hyperlink color and get at least a single underline.
				hyperlinkColor(ctx)?.let { props.color = it }
				if (props.underline == null || props.underline == "none") props.underline = "sng"
			}
			out.append("<span")
			if (link != null) out.append(" class=\"fy-link\"").append(link)
			out.append(" style=\"")
			writeRunStyle(out, props, ctx.drawContext.themeHolder.theme.minorFont, scale)
			out.append("\">")
			// The symbol font is preferred over the Latin font when deciding whether to remap
			// characters; the East Asian font is not considered.
			val symbolFont = if (props.symFont != null) props.symFont else props.latinFont
			appendTextWithBreaks(out, text, symbolFont)
			out.append("</span>")
		}
		// An empty paragraph gets a br so it still takes up a line.
		if (texts.none { it.isNotEmpty() }) out.append("<br>")
		out.append("</p>")
	}
}

@Throws(IOException::class)
fun writeRunStyle(out: StringBuilder, props: RunProps, minorFont: String?, scale: (Float) -> String) {
	// Font precedence is Latin, then East Asian, then the theme's minor font.
	val font = props.latinFont ?: props.eaFont ?: minorFont
	out.append("font-family:").append(fontFamilyCss(font)).append(';')
	// Bold forces 700; otherwise the weight is guessed from the font name, and 400 is omitted.
	val weight = if (props.bold == true) 700 else fontWeightOf(font)
	if (weight != 400) out.append("font-weight:").append(weight).append(';')
	if (props.italic == true) out.append("font-style:italic;")
	var pointSize = props.size ?: 18f
	val baseline = props.baseline ?: 0f
	// The offset is a fraction of the size, and the glyphs then shrink to 67%: size 18 with
	// baseline 0.3 gives vertical-align scale(5.4) and font-size scale(12.06).
	if (baseline != 0f) {
		out.append("vertical-align:").append(scale(baseline * pointSize)).append(';')
		pointSize *= 0.67f
	}
	out.append("font-size:").append(scale(pointSize)).append(';')
	// Runs without a color are written black.
	props.color?.let { out.append("color:").append(toCssColor(it.first, it.second)).append(';') } ?: out.append("color:#000;")
	val underline = props.underline?.takeIf { it != "none" }
	val strike = props.strike?.takeIf { it != "noStrike" }
	if (underline != null || strike != null) {
		out.append("text-decoration-line:")
		if (underline != null) out.append("underline")
		if (strike != null) out.append(if (underline != null) " line-through" else "line-through")
		out.append(';')
		// Style priority is double, then wavy, then dotted, then dashed; "dotDash" matches no
		// earlier test and becomes dashed.
		val style = when {
			underline == "dbl" || strike == "dblStrike" -> "double"
			underline?.startsWith("wavy") == true -> "wavy"
			underline?.startsWith("dotted") == true -> "dotted"
			underline?.let { it.startsWith("dash") || it.startsWith("dot") } == true -> "dashed"
			else -> null
		}
		if (style != null) out.append("text-decoration-style:").append(style).append(';')
	}
	when (props.cap) {
		"all" -> out.append("text-transform:uppercase;")
		"small" -> out.append("font-variant:small-caps;")
	}
	props.charSpacing?.takeIf { it != 0f }?.let { out.append("letter-spacing:").append(it.formatFloat()).append("pt;") }
	props.highlight?.let { out.append("background-color:").append(toCssColor(it.first, it.second)).append(';') }
	props.textShadow?.let { out.append("text-shadow:").append(it).append(';') }
	// The outline width is capped at 3px.
	props.outline?.let { out.append("-webkit-text-stroke:").append(it.width.coerceAtMost(3f).formatFloat()).append("px ").append(toCssColor(it.color, it.alpha)).append(';') }
}

@Throws(IOException::class)
fun writeTextBox(ctx: DiagramBinding, txBody: XNode, layers: List<TextStyleSource>, box: BodyProps, xPt: Float, yPt: Float, widthPt: Float, heightPt: Float, out: StringBuilder, outerShadow: String?) {
	if (!hasRenderableText(txBody)) return
	out.append("<div class=\"fy-tx")
	if (box.autofit == 1) out.append(" fy-fit")
	out.append("\" style=\"left:").append(xPt.formatFloat()).append("px;top:").append(yPt.formatFloat()).append("px;width:").append(widthPt.coerceAtLeast(1f).formatFloat()).append("px;height:").append(heightPt.coerceAtLeast(1f).formatFloat()).append("px;")
	// The insets from BodyProps are written as padding in top, right, bottom, left order.
	out.append("padding:").append(box.top.formatFloat()).append("px ").append(box.right.formatFloat()).append("px ").append(box.bottom.formatFloat()).append("px ").append(box.left.formatFloat()).append("px;")
	// Top anchoring, the default "t", adds no rule.
	when (box.anchor) {
		"ctr" -> out.append("justify-content:center;")
		"b" -> out.append("justify-content:flex-end;")
	}
	// Locale.ROOT keeps the decimal point independent of the default locale; this is the value
	// toCssFontSize's calc() reads.
	if (box.autofit == 1) out.append("--fs:").append("%.3f".format(Locale.ROOT, box.fontScale)).append(';')
	// vert270 is rotated 180 degrees and mongolianVert runs left to right; null stays horizontal,
	// and every other value becomes vertical-rl.
	when (box.vert) {
		"vert270" -> out.append("writing-mode:vertical-rl;transform:rotate(180deg);")
		"mongolianVert" -> out.append("writing-mode:vertical-lr;")
		null -> Unit
		else -> out.append("writing-mode:vertical-rl;")
	}
	if (outerShadow != null) out.append("text-shadow:").append(outerShadow).append(';')
	out.append("\"><div class=\"fy-tc\"")
	// Multiple columns switch the inner div to block layout with CSS columns filled in order.
	if (box.numCol > 1) {
		out.append(" style=\"display:block;column-count:").append(box.numCol).append(";column-gap:").append(box.spcCol.formatFloat()).append("px;column-fill:auto;height:100%\"")
	}
	out.append('>')
	writeParagraphs(ctx, txBody, layers, box, out)
	out.append("</div></div>")
}

// Insets and column spacing are read in EMU and converted to pixels.
fun parseBodyProps(layers: List<XNode?>): BodyProps {
	// Defaults are 91440 EMU on the left and right and 45720 EMU on the top and bottom, which at
	// 914400 EMU per inch is 0.1 and 0.05 inch.
	var left = 91440L; var top = 45720L; var right = 91440L; var bottom = 45720L
	var anchor = "t"; var wrap = true; var vert: String? = null; var autofit = 0; var fontScale = 1f; var reduction = 0f
	var columns = 1; var columnSpacing = 0L; var spacingFirstLast = false
	// Layers are applied in order, so a later non-null layer overrides only the attributes it
	// sets.
	for (node in layers) {
		if (node == null) continue
		node.getLongAttribute("lIns")?.let { left = it }
		node.getLongAttribute("tIns")?.let { top = it }
		node.getLongAttribute("rIns")?.let { right = it }
		node.getLongAttribute("bIns")?.let { bottom = it }
		node.getAttribute("anchor")?.let { anchor = it }
		node.getAttribute("wrap")?.let { wrap = it != "none" }
		node.getAttribute("vert")?.let { vert = if (it == "horz") null else it }
		node.getIntAttribute("numCol")?.let { columns = it.coerceIn(1, 16) }
		node.getLongAttribute("spcCol")?.let { columnSpacing = it }
		node.getAttribute("spcFirstLastPara")?.let { spacingFirstLast = parseBoolean(it) }
		// autofit codes: 1 means normAutofit, 2 means spAutoFit, 0 means noAutofit. A layer with
		// none of these children keeps the earlier mode and its scale.
		val normAutofit = node.findChild("normAutofit")
		if (normAutofit != null) {
			autofit = 1
			fontScale = parsePercent(normAutofit.getAttribute("fontScale")) ?: 1f
			reduction = parsePercent(normAutofit.getAttribute("lnSpcReduction")) ?: 0f
		} else if (node.findChild("spAutoFit") != null) {
			autofit = 2; fontScale = 1f; reduction = 0f
		} else if (node.findChild("noAutofit") != null) {
			autofit = 0; fontScale = 1f; reduction = 0f
		}
	}
	// Insets are kept non-negative, fontScale is clamped to 0.05..1 and the line reduction to
	// 0..0.8.
	return BodyProps(left.emuToPixels().coerceAtLeast(0f), top.emuToPixels().coerceAtLeast(0f), right.emuToPixels().coerceAtLeast(0f), bottom.emuToPixels().coerceAtLeast(0f), anchor, wrap, vert, autofit, fontScale.coerceIn(0.05f, 1f), reduction.coerceIn(0f, 0.8f), columns, columnSpacing.emuToPixels(), spacingFirstLast)
}

@Throws(IOException::class)
fun fontFamilyCss(name: String?): String {
	val base = cssFontFamily(name)
	val lower = name?.lowercase().orEmpty()
	return if (("narrow" in lower || "condensed" in lower || lower.endsWith(" cond")) && base.endsWith(",sans-serif")) {
		base.removeSuffix(",sans-serif") + ",'sans-serif-condensed',sans-serif"
	} else base
}
