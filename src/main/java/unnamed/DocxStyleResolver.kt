/*
 * Turns DOCX style XML nodes into the program's style objects: paragraph and run properties,
 * borders, shading and colours, with theme colour and font references resolved through an
 * OfficeTheme. parseParagraphProps reads a paragraph properties node and hands a nested rPr to
 * parseRunProps. It also calls parseShading, and parseBorders, which runs parseBorderSide for each
 * edge. Colours prefer a theme reference adjusted by applyTintShade and fall back to literal hex
 * values. The remaining helpers format list numbers and map symbol-font bullet characters to
 * ordinary Unicode.
 */
package unnamed

/**
 * Maps highlight names from a run's highlight val to 0xRRGGBB integers; a name missing from this
 * map leaves the run's highlight null.
 */
internal val highlightColors =
    mapOf(
        "yellow" to 0xFFFF00,
        "green" to 0x00FF00,
        "cyan" to 0x00FFFF,
        "magenta" to 0xFF00FF,
        "blue" to 0x0000FF,
        "red" to 0xFF0000,
        "darkBlue" to 0x000080,
        "darkCyan" to 0x008080,
        "darkGreen" to 0x008000,
        "darkMagenta" to 0x800080,
        "darkRed" to 0x800000,
        "darkYellow" to 0x808000,
        "darkGray" to 0x808080,
        "lightGray" to 0xC0C0C0,
        "black" to 0x000000,
        "white" to 0xFFFFFF,
    )

/**
 * Reads a toggle element. An absent element gives null, meaning not set. An element with no val
 * gives true. Only "0", "false" or "off" give false, so "on", "1" or any other value read as true.
 */
internal fun XNode?.parseOnOff(): Boolean? {
    if (this == null) return null
    val v = getAttribute("val")
    if (v == null) return true
    return v != "0" && v != "false" && v != "off"
}

/**
 * Returns null only when there is no border element; otherwise every side is filled in, with left
 * falling back to a start child and right to an end child.
 */
internal fun XNode?.parseBorders(theme: OfficeTheme): Borders? {
    if (this == null) return null
    return Borders(
        top = this.findChild("top").parseBorderSide(theme),
        left = (this.findChild("left") ?: this.findChild("start")).parseBorderSide(theme),
        bottom = this.findChild("bottom").parseBorderSide(theme),
        right = (this.findChild("right") ?: this.findChild("end")).parseBorderSide(theme),
        insideH = this.findChild("insideH").parseBorderSide(theme),
        insideV = this.findChild("insideV").parseBorderSide(theme),
    )
}

internal fun XNode?.parseBorderSide(theme: OfficeTheme): BorderSide? {
    if (this == null) return null
    // A side without val is treated as absent, while nil or none yield an explicit zero-width side
    // rather than null.
    val style = getAttribute("val") ?: return null
    if (style == "nil" || style == "none") return BorderSide("none", 0f, null)

    val sz = getIntAttribute("sz") ?: 4
    // sz is divided by 8 and defaults to 4: 4 gives 0.5, 24 gives 3, 200 is clamped to 12 and 1 is
    // raised to 0.25.
    val widthPt = (sz / 8f).coerceIn(0.25f, 12f)

    val themeColorName = getAttribute("themeColor")
    // A theme colour wins over the literal color attribute, which is used only when there is no
    // themeColor or the theme has no entry for it.
    val colorVal =
        if (themeColorName != null) {
            val baseColor = theme.getColor(themeColorName)
            if (baseColor != null) {
                baseColor.toInt().applyTintShade(getAttribute("themeTint"), getAttribute("themeShade"))
            } else {
                parseHexColor(getAttribute("color"))
            }
        } else {
            parseHexColor(getAttribute("color"))
        }
    return BorderSide(style, widthPt, colorVal)
}

internal fun resolveThemeFont(
    themeRef: String?,
    theme: OfficeTheme,
): String? {
    if (themeRef == null) return null
    // Only the major or minor prefix matters, so majorHAnsi and majorEastAsia both give the
    // theme's major font; any other reference gives null.
    return when {
        themeRef.startsWith("major") -> theme.majorFont
        themeRef.startsWith("minor") -> theme.minorFont
        else -> null
    }
}

internal fun XNode?.parseShading(theme: OfficeTheme): Int? {
    if (this == null) return null
    val shdVal = getAttribute("val")
    // nil means no shading at all and is checked before any fill is read.
    if (shdVal == "nil") return null
    val themeFillName = getAttribute("themeFill")
    // Precedence is the theme fill with its tint and shade, then the fill hex, then the color
    // attribute for a solid pattern only; anything else gives null.
    if (themeFillName != null) {
        val baseFill = theme.getColor(themeFillName)
        if (baseFill != null) {
            return baseFill.toInt().applyTintShade(getAttribute("themeFillTint"), getAttribute("themeFillShade"))
        }
    }
    val fill = parseHexColor(getAttribute("fill"))
    if (fill != null) return fill
    if (shdVal == "solid") {
        return parseHexColor(getAttribute("color"))
    }
    return null
}

/**
 * Tint and shade are hex bytes scaled to 0..1, with the tint applied before the shade: a tint of
 * 80 passes 128/255, about 0.50, to lighten. Strings that are not hex are skipped and leave the
 * colour unchanged.
 */
internal fun Int.applyTintShade(
    tintHex: String?,
    shadeHex: String?,
): Int {
    var c = this
    if (tintHex != null) {
        val t = tintHex.toIntOrNull(16)
        if (t != null) c = lighten(c, t.toFloat() / 255f)
    }
    if (shadeHex != null) {
        val s = shadeHex.toIntOrNull(16)
        if (s != null) c = scaleRgb(c, s.toFloat() / 255f)
    }
    return c
}

internal fun XNode?.parseParagraphProps(theme: OfficeTheme): ParagraphProperties {
    if (this == null) return ParagraphProperties()
    val spacing = findChild("spacing")
    val ind = findChild("ind")
    val numPr = findChild("numPr")
    val jcVal = findChild("jc")?.getAttribute("val")

    val beforeAutospacing = spacing?.getAttribute("beforeAutospacing")
    // Autospacing counts only for 1, true or on; any other value, or none, keeps the explicit
    // before and after values.
    val haveBeforeAutospacing =
        beforeAutospacing == "1" ||
            beforeAutospacing == "true" ||
            beforeAutospacing == "on"
    val afterAutospacing = spacing?.getAttribute("afterAutospacing")
    val haveAfterAutospacing =
        afterAutospacing == "1" ||
            afterAutospacing == "true" ||
            afterAutospacing == "on"

    val autospacingValue = 280
    // When autospacing is on, the fixed 280 replaces any explicit before or after value.
    val beforeDxa = if (haveBeforeAutospacing) autospacingValue else spacing?.getIntAttribute("before")
    val afterDxa = if (haveAfterAutospacing) autospacingValue else spacing?.getIntAttribute("after")

    // Alignment collapses right/end, left/start and the justify variants to four names; other jc
    // values pass through unchanged, and a missing jc gives null. Logical start and end indents
    // are used only when left and right are missing. The paragraph's run style stays null without
    // an rPr child.
    return ParagraphProperties(
        alignment =
            when (jcVal) {
                "center" -> "center"
                "right", "end" -> "right"
                "both", "distribute", "mediumKashida", "highKashida", "lowKashida", "thaiDistribute" -> "justify"
                "left", "start" -> "left"
                else -> jcVal
            },
        spaceBeforeDxa = beforeDxa,
        spaceAfterDxa = afterDxa,
        lineSpacing = spacing?.getIntAttribute("line"),
        lineSpacingRule = spacing?.getAttribute("lineRule"),
        indentLeftDxa = ind?.getIntAttribute("left") ?: ind?.getIntAttribute("start"),
        indentRightDxa = ind?.getIntAttribute("right") ?: ind?.getIntAttribute("end"),
        firstLineIndent = ind?.getIntAttribute("firstLine"),
        hangingIndent = ind?.getIntAttribute("hanging"),
        numId = numPr?.findChild("numId")?.getAttribute("val"),
        numIlvl = numPr?.findChild("ilvl")?.getIntAttribute("val"),
        shadingColor = findChild("shd").parseShading(theme),
        borders = findChild("pBdr").parseBorders(theme),
        pageBreakBefore = findChild("pageBreakBefore").parseOnOff(),
        rtl = findChild("bidi").parseOnOff(),
        contextualSpacing = findChild("contextualSpacing").parseOnOff(),
        paragraphRunStyle = findChild("rPr")?.parseRunProps(theme),
    )
}

internal fun XNode?.parseRunProps(theme: OfficeTheme): RunStyle {
    if (this == null) return RunStyle()

    val rFonts = findChild("rFonts")
    val fontFamily =
        rFonts?.let {
            // Fonts are tried in order: ascii theme, ascii, hAnsi theme, hAnsi, eastAsia, then cs.
            // A theme reference that resolves to null falls through to the next candidate.
            resolveThemeFont(it.getAttribute("asciiTheme"), theme)
                ?: it.getAttribute("ascii")
                ?: resolveThemeFont(it.getAttribute("hAnsiTheme"), theme)
                ?: it.getAttribute("hAnsi")
                ?: it.getAttribute("eastAsia")
                ?: it.getAttribute("cs")
        }

    val colorElem = findChild("color")
    val color =
        colorElem?.let {
            // Uses the same precedence as border colours: the theme colour with tint and shade
            // first, and the hex val only when there is no usable theme entry.
            val themeColorName = it.getAttribute("themeColor")
            if (themeColorName != null) {
                val baseColor = theme.getColor(themeColorName)
                if (baseColor != null) {
                    baseColor.toInt().applyTintShade(it.getAttribute("themeTint"), it.getAttribute("themeShade"))
                } else {
                    parseHexColor(it.getAttribute("val"))
                }
            } else {
                parseHexColor(it.getAttribute("val"))
            }
        }
    // An underline element without val means single. dstrike is read only when strike is absent,
    // so strike with val 0 gives false even if dstrike is on.
    return RunStyle(
        bold = findChild("b").parseOnOff(),
        italic = findChild("i").parseOnOff(),
        underline = findChild("u")?.let { it.getAttribute("val") ?: "single" },
        strikethrough = findChild("strike").parseOnOff() ?: findChild("dstrike").parseOnOff(),
        color = color,
        highlight =
            findChild("highlight")
                ?.getAttribute("val")
                ?.let { highlightColors[it] },
        shading = findChild("shd").parseShading(theme),
        fontSizeHalfPt = findChild("sz")?.getIntAttribute("val"),
        fontFamily = fontFamily,
        allCaps = findChild("caps").parseOnOff(),
        smallCaps = findChild("smallCaps").parseOnOff(),
        verticalAlign =
            findChild("vertAlign")
                ?.getAttribute("val")?.takeIf {
                    // Only superscript and subscript are kept; baseline or any other value gives
                    // null.
                    it == "superscript" ||
                        it == "subscript"
                },
        vanish = findChild("vanish").parseOnOff(),
        characterSpacingTwips = findChild("spacing")?.getIntAttribute("val"),
    )
}

internal fun toRoman(n: Int): String {
    // Values outside 1..3999 fall back to plain decimal digits.
    if (n <= 0 || n >= 4000) return n.toString()

    val numerals =
        listOf(
            1000 to "M",
            900 to "CM",
            500 to "D",
            400 to "CD",
            100 to "C",
            90 to "XC",
            50 to "L",
            40 to "XL",
            10 to "X",
            9 to "IX",
            5 to "V",
            4 to "IV",
            1 to "I",
        )

    val sb = StringBuilder()
    var remaining = n
    // Walks greedily from the largest value, with the subtractive pairs listed, so 1994 becomes M,
    // CM, XC, IV = MCMXCIV.
    for ((value, numeral) in numerals) {
        while (remaining >= value) {
            sb.append(numeral)
            remaining -= value
        }
    }
    return sb.toString()
}

internal fun toLetters(n: Int): String {
    if (n <= 0) return n.toString()
    // Letters repeat rather than carry: 1 is A, 26 is Z, 27 is AA, 28 is BB and 53 is AAA. Zero
    // and negatives are returned as digits.
    val letter = ('A' + ((n - 1) % 26))
    val count = ((n - 1) / 26) + 1
    return letter.toString().repeat(count)
}

/**
 * Unknown and text-style formats fall back to decimal. decimalZero pads only 0..9, so 7 gives 07
 * and 12 stays 12. Circled forms cover 1..20, mapping 1 to code point 0x2460 and 20 to 0x2473.
 */
internal fun formatNumber(
    value: Int,
    numFmt: String,
): String =
    when (numFmt) {
        "decimal" -> value.toString()
        "upperRoman" -> toRoman(value)
        "lowerRoman" -> toRoman(value).lowercase()
        "upperLetter" -> toLetters(value)
        "lowerLetter" -> toLetters(value).lowercase()
        "decimalZero" -> if (value in 0..9) "0$value" else value.toString()
        "ordinal" -> "$value${getOrdinalSuffix(value)}"
        "ordinalText" -> value.toString()
        "cardinalText" -> value.toString()
        "decimalEnclosedCircle", "decimalEnclosedCircleChinese" ->
            if (value in 1..20) (0x245F + value).toChar().toString() else value.toString()
        "decimalFullWidth", "decimalHalfWidth" -> value.toString()
        "none" -> ""
        else -> value.toString()
    }

internal fun getOrdinalSuffix(num: Int): String =
    when {
        // The teens check must come first: 112 gives th, while 101 gives st and 22 gives nd.
        // Negative numbers leave negative remainders and so always get th.
        num % 100 in 11..13 -> "th"
        num % 10 == 1 -> "st"
        num % 10 == 2 -> "nd"
        num % 10 == 3 -> "rd"
        else -> "th"
    }

internal fun symbolCharToString(char: String): String {
    // Symbol-font characters in U+F000..U+F0FF are matched by their low byte.
    val code = char.firstOrNull()?.let { if (it.code in 0xF000..0xF0FF) it.code - 0xF000 else it.code } ?: return "•"
    // An empty string has already returned a bullet. A code with no mapping becomes a bullet if it
    // came from the symbol range; otherwise the first character is returned unchanged. 0x2022 and
    // 0x2013 can match only characters outside that range.
    return when (code) {
        0x6E -> "■" // Filled square
        0x71 -> "❑"
        0x76 -> "❖" // Four-diamond
        0xFC -> "✓" // Check mark
        0xA7 -> "▪" // Small filled square
        0xD8 -> "➢" // Arrow bullet
        0xA8 -> "■"
        0x6F -> "◦" // Open circle
        0x2022 -> "•" // Standard bullet
        0xB7 -> "•"
        0x2013, 0x2D -> "–" // En dash / hyphen-minus
        0x3E -> ">" // Greater-than
        else -> if (char.isNotEmpty() && char[0].code in 0xF000..0xF0FF) "•" else char[0].toString()
    }
}
