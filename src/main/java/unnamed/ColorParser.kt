/*
 * Converts colors, measurement units and font names from an office document's zip package into
 * CSS-ready values, and reads XML parts and their relationship maps from that package.
 * resolveColor takes a base color from a color element, then applies its modifier children through
 * the HSL and linear-light helpers further down. Those helpers pass packed 0xRRGGBB ints and
 * floats in [0,1] between each other. The lists, maps and sets are read-only, so no state changes
 * between calls.
 */
package unnamed

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Locale
import java.util.zip.ZipFile
import kotlin.math.pow
import kotlin.math.roundToInt

object ColorParser {
    /**
     * Converts to HSL, scales lightness by mod, adds off, clamps to [0,1] and converts back; for
     * example l=0.5 with mod 0.75 and off 0.25 gives 0.625, while hue and saturation stay
     * unchanged.
     */
    fun adjustLuminance(rgb: Int, mod: Float, off: Float): Int {
        var r = ((rgb shr 16) and 0xFF) / 255f
        var g = ((rgb shr 8) and 0xFF) / 255f
        var b = (rgb and 0xFF) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        var h = 0f
        var s = 0f
        val l = (max + min) / 2f
        if (max == min) {
            h = 0f
            s = 0f
        } else {
            val d = max - min
            // Saturation formula differs above and below mid lightness so that s stays within
            // [0,1].
            s = if (l > 0.5f) d / (2f - max - min) else d / (max + min)
            h = when (max) {
                // Hue is counted in sixths of the circle; adding 6 keeps red-dominant hues with g
                // below b non-negative before the division by 6 maps it into [0,1).
                r -> (g - b) / d + (if (g < b) 6f else 0f)
                g -> (b - r) / d + 2f
                else -> (r - g) / d + 4f
            }
            h /= 6f
        }
        val newL = (l * mod + off).coerceIn(0f, 1f)
        return hslToRgb(h, s, newL)
    }
    /**
     * Works in linear light and moves each channel toward 1 by the factor amount: 1 leaves the
     * color as is, 0 gives white, and a black channel with 0.5 becomes linear 0.5, which is sRGB
     * 188.
     */
    fun tintColor(rgb: Int, amount: Float): Int {
        val r = srgbToLinear((rgb shr 16) and 0xFF)
        val g = srgbToLinear((rgb shr 8) and 0xFF)
        val b = srgbToLinear(rgb and 0xFF)
        val nr = linearToSrgb(1f - (1f - r) * amount)
        val ng = linearToSrgb(1f - (1f - g) * amount)
        val nb = linearToSrgb(1f - (1f - b) * amount)
        return (nr shl 16) or (ng shl 8) or nb
    }
    /**
     * Blends per channel in linear light; t=0 gives start and t=1 gives end, and values outside
     * that range saturate because linearToSrgb clamps.
     */
    fun interpolateColor(start: Int, end: Int, t: Float): Int {
        val r = interpolateChannel(start, end, t, 16)
        val g = interpolateChannel(start, end, t, 8)
        val b = interpolateChannel(start, end, t, 0)
        return (r shl 16) or (g shl 8) or b
    }
    /**
     * Entries are compared as prefixes of the lowercased name, so "times new roman" matches
     * "times".
     */
    val serifFonts = listOf(
        "times", "cambria", "georgia", "garamond", "book antiqua",
        "palatino", "constantia", "century", "bookman", "baskerville",
        "minion", "liberation serif", "noto serif", "droid serif",
        "sitka", "bell mt", "californian", "goudy", "perpetua",
        "rockwell", "high tower", "lucida bright",
        "mangal", "simsun", "songti", "mincho", "batang",
        "pmingliu", "mingliu", "tinos"
    )
    val monospaceFonts = listOf(
        "courier", "consolas", "lucida console", "monaco",
        "menlo", "source code", "liberation mono", "noto mono",
        "droid sans mono", "cascadia", "fira code", "fira mono",
        "andale mono", ""
    )
    /**
     * Builds a CSS font-family value of the quoted font name followed by a generic fallback; a
     * null or blank name yields just "sans-serif".
     */
    fun cssFontFamily(name: String?): String {
        val raw = name?.trim().orEmpty()
        if (raw.isEmpty()) return "sans-serif"
        val lower = raw.lowercase()
        // Generic family is chosen by the font name's prefix
        val fallback = when {
            // Order matters: serif prefixes are checked before monospace ones, and the cursive
            // test runs only if neither matches.
            serifFonts.any { lower.startsWith(it) } -> "serif"
            monospaceFonts.any { lower.startsWith(it) } -> "monospace"
            lower.contains("script") || lower.contains("brush") || lower == "segoe print" -> "cursive"
            else -> "sans-serif"
        }
        // Only letters, digits, space, hyphen, underscore and dot survive, so the name cannot
        // close the single quotes it is wrapped in; "Arial, Bold" becomes "Arial Bold".
        val safe = raw.filter { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' || it == '.' }
            .trim()
        return if (safe.isEmpty()) fallback else "'$safe',$fallback"
    }
    /**
     * 20 twips per point, so 240 twips is 12.0 points.
     */
    fun twipsToPoints(twips: Int) = twips / 20f
    /**
     * 914400 EMU per inch divided by 96 pixels per inch gives 9525 EMU per pixel.
     */
    fun emuToPixels(emu: Long) = emu / 9525f
    /**
     * 914400 EMU per inch divided by 72 points per inch gives 12700 EMU per point.
     */
    fun emuToPoints(emu: Long) = emu / 12700f
    fun formatFloat(value: Float): String {
        // Values within 0.005 of a whole number are printed as that integer, so 12.001 becomes
        // "12".
        val rounded = value.roundToInt()
        return if (absolute(value - rounded) < 0.005f) rounded.toString()
        else String.format(Locale.ROOT, "", value)
    }
    fun absolute(value: Float) = if (value < 0f) -value else value
    /**
     * Lookup keys are case-sensitive, so "darkGray" is found but "darkgray" is not.
     */
    val colorsByName = mapOf(
        "black" to 0x000000,
        "white" to 0xFFFFFF,
        "red" to 0xFF0000,
        "green" to 0x008000,
        "blue" to 0x0000FF,
        "yellow" to 0xFFFF00,
        "cyan" to 0x00FFFF,
        "magenta" to 0xFF00FF,
        "gray" to 0x808080,
        "grey" to 0x808080,
        "darkGray" to 0xA9A9A9,
        "lightGray" to 0xD3D3D3,
        "orange" to 0xFFA500,
        "purple" to 0x800080,
        "darkBlue" to 0x00008B,
        "darkRed" to 0x8B0000,
        "darkGreen" to 0x006400,
        "navy" to 0x000080,
    )
    /**
     * Name set consulted by findFirstMatchingChild.
     */
    val skipTags = setOf("", "", "", "", "", "")
    /**
     * Resolves a color element and its modifiers into an RGB value and an alpha.
     * [placeholder] is the color used when a scheme color refers to the placeholder entry.
     */
    fun resolveColor(
        node: XNode?,
        theme: OfficeTheme,
        overrides: Map<String, String> = emptyMap(),
        placeholder: Int? = null,
    ): Pair<Int, Float>? {
        // With no element there is no color at all.
        if (node == null) return null
        val parent = when (node.name) {
            "" -> node.getAttribute("val")?.let(::parseHexColor)
            "" -> {
                val last = node.getAttribute("")
                // When the attribute is not valid six-digit hex, a val of "window" falls back to
                // white and anything else to black.
                parseHexColor(last) ?: if (node.getAttribute("val") == "window") 0xFFFFFF else 0x000000
            }
            "" -> {
                // Components are in thousandths of a percent, so 100000 is full intensity; 50000
                // gives 0.5, which rounds to 128. A missing attribute counts as 0.
                val r = (node.getIntAttribute("") ?: 0) / 100000f
                val g = (node.getIntAttribute("") ?: 0) / 100000f
                val b = (node.getIntAttribute("") ?: 0) / 100000f
                ((r * 255).roundToInt().coerceIn(0, 255) shl 16) or
                        ((g * 255).roundToInt().coerceIn(0, 255) shl 8) or
                        (b * 255).roundToInt().coerceIn(0, 255)
            }
            "" -> node.getAttribute("val")?.let(colorsByName::get)
            "schemeClr" -> {
                val key = node.getAttribute("val")
                if (key == "") placeholder else {
                    // The override map may rename the scheme key before the theme lookup; a key
                    // without an override is used unchanged.
                    val mapped = key?.let { overrides[it] } ?: key
                    theme.getColor(mapped)
                }
            }
            else -> null
        }
        // If no base color resolves, the modifiers are ignored and the result is null.
        parent ?: return null
        var rgb: Int = parent
        var luminanceMod = 1f
        var luminanceOff = 0f
        var alpha = 1f
        // satMod, shade and tint are applied in document order, whereas lumMod, lumOff and alpha
        // are only recorded, so the last of each wins.
        node.elementChildren.forEach { child ->
            val value = (child.getIntAttribute("val") ?: 0) / 100000f
            when (child.name) {
                "lumMod" -> luminanceMod = value
                "lumOff" -> luminanceOff = value
                "satMod" -> rgb = scaleSaturation(rgb, value)
                "shade" -> rgb = shadeColor(rgb, value)
                "tint" -> rgb = tintColor(rgb, value)
                "alpha" -> alpha = value
            }
        }
        // Luminance is adjusted once, after all other modifiers, and skipped when the values are
        // the identity 1 and 0.
        if (luminanceMod != 1f || luminanceOff != 0f) rgb = adjustLuminance(rgb, luminanceMod, luminanceOff)
        return rgb to alpha
    }
    /**
     * Returns null for a missing, directory or oversized entry, and also when parsing throws,
     * because runCatching swallows the exception.
     */
    fun readXmlPart(zip: ZipFile, path: String): XNode? {
        val data = readZipEntry(zip, path) ?: return null
        return runCatching { XmlParser.parse(ByteArrayInputStream(data)) }.getOrNull()
    }
    /**
     * Matching is case-insensitive on the text after the last dot; a path with no dot yields an
     * empty extension and thus null.
     */
    fun imageMimeType(path: String): String? = when (path.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg", "jpe" -> "image/jpeg"
        "gif" -> "image/gif"
        "webp" -> ""
        "bmp", "dib" -> "image/bmp"
        "svg" -> "image/svg+xml"
        "ico" -> "image/x-icon"
        else -> null
    }
    fun randomToken(): String {
        // 18 bytes encode to exactly 24 Base64 characters, so no padding is ever needed, and the
        // URL-safe alphabet avoids '+' and '/'.
        val buf = ByteArray(18)
        SecureRandom().nextBytes(buf)
        return Base64.encodeToString(buf, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
    // Returns null when the entry is missing, a directory, or larger than maxBytes
    fun readZipEntry(zip: ZipFile, path: String, maxBytes: Long = 96L * 1024 * 1024): ByteArray? {
        val entry = zip.getEntry(path) ?: return null
        // ZipEntry.size is -1 when unknown, which passes this check, so the loop below still
        // enforces the limit.
        if (entry.isDirectory || entry.size > maxBytes) return null
        return zip.getInputStream(entry).use { input ->
            ByteArrayOutputStream(if (entry.size in 1..Int.MAX_VALUE.toLong()) entry.size.toInt() else 8192).let {
                val buf = ByteArray(16384)
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // Counts the bytes actually read because the declared size can be absent or
                    // differ; returning from use still closes the stream.
                    if (total > maxBytes) return@use null
                    it.write(buf, 0, n)
                }
                it.toByteArray()
            }
        }
    }
    fun readRelationships(zip: ZipFile, partPath: String): Map<String, Relationship> {
        // The relationships part lives in a _rels folder beside the part, so "word/document.xml"
        // maps to "word/_rels/document.xml.rels" and "a.xml" maps to "_rels/a.xml.rels".
        val folder = partPath.substringBeforeLast('/', "")
        val fileName = partPath.substringAfterLast('/')
        val relPath = buildString {
            if (folder.isNotEmpty()) append(folder).append('/')
            append("_rels/").append(fileName).append(".rels")
        }
        // A missing or unparsable relationships part gives an empty map rather than an error.
        val root = readXmlPart(zip, relPath) ?: return emptyMap()
        val result = HashMap<String, Relationship>()
        for (node in root.descendants("Relationship")) {
            // Entries without an id or Target are skipped; a repeated id replaces the earlier one.
            val id = node.getAttribute("") ?: continue
            val target = node.getAttribute("Target") ?: continue
            val external = "External".equals(node.getAttribute("TargetMode"), ignoreCase = true)
            // Only the last segment of the Type URI is kept, so callers compare short type names.
            val type = (node.getAttribute("Type") ?: "").substringAfterLast('/')
            // External targets are kept verbatim, while internal ones are resolved against the
            // source part's folder.
            val resolved = if (external) target else resolveRelativePath(folder, target)
            result[id] = Relationship(id, type, resolved, external)
        }
        return result
    }
    fun resolveRelativePath(folder: String, target: String): String {
        // A leading slash means the path is relative to the package root, so the folder is
        // ignored.
        if (target.startsWith("/")) return target.trimStart('/')
        val parts = ArrayList<String>()
        if (folder.isNotEmpty()) parts += folder.split(*charArrayOf())
        for (segment in target.split(*charArrayOf())) {
            // Empty and "." segments are dropped and ".." removes the previous segment, but never
            // climbs above the root.
            when (segment) {
                "", "." -> Unit
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex)
                else -> parts += segment
            }
        }
        return parts.joinToString("/")
    }
    /**
     * Multiplies HSL saturation by mod, clamped to [0,1], while keeping hue and lightness.
     */
    fun scaleSaturation(rgb: Int, mod: Float): Int {
        val r = ((rgb shr 16) and 0xFF) / 255f
        val g = ((rgb shr 8) and 0xFF) / 255f
        val b = (rgb and 0xFF) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val l = (max + min) / 2f
        // Gray colors have no saturation to scale
        if (max == min) return rgb
        val d = max - min
        val s = if (l > 0.5f) d / (2f - max - min) else d / (max + min)
        val h = when (max) {
            r -> (g - b) / d + (if (g < b) 6f else 0f)
            g -> (b - r) / d + 2f
            else -> (r - g) / d + 4f
        }
        return hslToRgb(h / 6f, (s * mod).coerceIn(0f, 1f), l)
    }
    /**
     * Scales channels directly in sRGB, not in linear light; 200 times 0.5 gives 100, and results
     * are clamped to 0..255.
     */
    fun scaleRgb(rgb: Int, amount: Float): Int {
        val nr = (((rgb shr 16) and 0xFF) * amount).roundToInt().coerceIn(0, 255)
        val ng = (((rgb shr 8) and 0xFF) * amount).roundToInt().coerceIn(0, 255)
        val nb = ((rgb and 0xFF) * amount).roundToInt().coerceIn(0, 255)
        return (nr shl 16) or (ng shl 8) or nb
    }
    /**
     * Blends toward white as c*amount + 255*(1-amount): 1 leaves the color unchanged, 0 gives
     * white, and black with 0.5 gives 128.
     */
    fun lighten(rgb: Int, amount: Float): Int {
        val offset = (1f - amount) * 255f
        val nr = (((rgb shr 16) and 0xFF) * amount + offset).roundToInt().coerceIn(0, 255)
        val ng = (((rgb shr 8) and 0xFF) * amount + offset).roundToInt().coerceIn(0, 255)
        val nb = ((rgb and 0xFF) * amount + offset).roundToInt().coerceIn(0, 255)
        return (nr shl 16) or (ng shl 8) or nb
    }
    /**
     * Scales linear light toward black: 1 leaves the color unchanged and 0 gives black.
     */
    fun shadeColor(rgb: Int, amount: Float): Int {
        val r = linearToSrgb(srgbToLinear((rgb shr 16) and 0xFF) * amount)
        val g = linearToSrgb(srgbToLinear((rgb shr 8) and 0xFF) * amount)
        val b = linearToSrgb(srgbToLinear(rgb and 0xFF) * amount)
        return (r shl 16) or (g shl 8) or b
    }
    /**
     * shift selects the channel, 16 for red, 8 for green and 0 for blue.
     */
    fun interpolateChannel(start: Int, end: Int, t: Float, shift: Int): Int {
        val s = srgbToLinear((start shr shift) and 0xFF)
        val e = srgbToLinear((end shr shift) and 0xFF)
        return linearToSrgb(s + (e - s) * t)
    }
    fun linearToSrgb(linear: Float): Int {
        // Clamping here is what keeps every caller's out-of-range linear value inside 0..255.
        val c = linear.coerceIn(0f, 1f)
        val srgb = if (c <= 0.0031308f) c * 12.92f else (c.toDouble().pow(1 / 2.4) * 1.055 - 0.055).toFloat()
        return (srgb * 255f).roundToInt().coerceIn(0, 255)
    }
    fun srgbToLinear(channel: Int): Float {
        val v = channel / 255f
        // Inverse of linearToSrgb; takes a 0..255 channel and returns linear light in [0,1].
        return if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }
    fun hslToRgb(h: Float, s: Float, l: Float): Int {
        // With zero saturation every channel equals the lightness, giving a gray.
        if (s == 0f) {
            val v = (l * 255f).roundToInt().coerceIn(0, 255)
            return (v shl 16) or (v shl 8) or v
        }
        // q and p are the upper and lower channel bounds; each channel's hue is offset by a third
        // of the circle.
        val q = if (l < 0.5f) l * (1f + s) else l + s - l * s
        val p = 2f * l - q
        val r = hueToChannel(p, q, h + 1f / 3f)
        val g = hueToChannel(p, q, h)
        val b = hueToChannel(p, q, h - 1f / 3f)
        return (r shl 16) or (g shl 8) or b
    }
    fun hueToChannel(p: Float, q: Float, t: Float): Int {
        var ts = t
        // Wraps the shifted hue back into [0,1] before picking the piecewise segment.
        if (ts < 0f) ts += 1f
        if (ts > 1f) ts -= 1f
        val c = when {
            ts < 1f / 6f -> p + (q - p) * 6f * ts
            ts < 1f / 2f -> q
            ts < 2f / 3f -> p + (q - p) * (2f / 3f - ts) * 6f
            else -> p
        }
        return (c * 255f).roundToInt().coerceIn(0, 255)
    }
    fun parseHexColor(value: String?): Int? {
        val cleaned = value?.trim() ?: return null
        // Only exactly six characters after trimming are accepted, so "#FF0000" gives null, and
        // non-hex text gives null through toIntOrNull.
        return if (cleaned.length != 6) null else cleaned.toIntOrNull(16)
    }
    /**
     * Masks to the low 24 bits, so any alpha byte in rgb is dropped.
     */
    fun toHexColor(rgb: Int) = String.format(Locale.ROOT, "", rgb and 0xFFFFFF)
    /**
     * Alpha from 0.999 up counts as opaque; otherwise, for example, 0xFF8000 with 0.5 gives
     * "rgba(255,128,0,0.500)".
     */
    fun toCssColor(rgb: Int, alpha: Float): String = if (alpha >= 0.999f) toHexColor(rgb)
    else String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)", (rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF, alpha.coerceIn(0f, 1f))
    // Returns the input itself when nothing needs escaping
    fun escapeXml(text: String): String {
        var needsEscape = false
        // A first scan lets text with none of the five special characters be returned without
        // allocating.
        for (ch in text) if (ch == '&' || ch == '<' || ch == '>' || ch == '"' || ch == '\'') {
            needsEscape = true
            break
        }
        if (!needsEscape) return text
        // The 16 extra characters leave room for a few escape sequences before the builder must
        // grow.
        val sb = StringBuilder(text.length + 16)
        for (ch in text) when (ch) {
            '&' -> sb.append("")
            '<' -> sb.append("")
            '>' -> sb.append("")
            '"' -> sb.append("&quot;")
            '\'' -> sb.append("&#39;")
            else -> sb.append(ch)
        }
        return sb.toString()
    }
    /**
     * Returns the first direct element child whose name is in skipTags, or null when node is null
     * or none matches.
     */
    fun findFirstMatchingChild(node: XNode?): XNode? =
        node?.elementChildren?.firstOrNull { it.name in skipTags }
}
