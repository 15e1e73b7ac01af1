/*
 * Holds theme colors and the major and minor Latin fonts read from an Office theme XML tree.
 * fromXml fills the color map from the first clrScheme element, and getColor resolves alias names
 * to the scheme slot names used as keys there. A null root gives one shared default with no colors
 * and no fonts.
 */
package unnamed

class OfficeTheme(
    private val colors: Map<String, Int>,
    val majorFont: String?,
    val minorFont: String?,
) {
    fun getColor(name: String?): Int? {
        if (name == null) return null
        // Alias names map to scheme slots, so getColor("tx1") and getColor("text1") both read
        // "dk1". Any other name, such as "accent1", is looked up unchanged, and a missing key
        // gives null.
        val canonical = when (name) {
            "bg1" -> "lt1"
            "tx1" -> "dk1"
            "bg2" -> "lt2"
            "tx2" -> "dk2"
            "dark1", "text1" -> "dk1"
            "dark2", "text2" -> "dk2"
            "light1", "background1" -> "lt1"
            "light2", "background2" -> "lt2"
            "hyperlink" -> "hlink"
            "followedHyperlink" -> "folHlink"
            else -> name
        }
        return colors[canonical]
    }

    companion object {
        private val DEFAULT: OfficeTheme = OfficeTheme(emptyMap(), null, null)

        fun getDefault(): OfficeTheme {
            return DEFAULT
        }

        fun fromXml(root: XNode?): OfficeTheme {
            if (root == null) {
                return OfficeTheme.getDefault()
            }

            val colorMap = HashMap<String, Int>()
            // Each child element of the scheme is keyed by its element name. Its color comes from
            // srgbClr's val attribute, or else from sysClr's lastClr attribute, and entries whose
            // value ColorParser cannot parse are left out.
            root.descendants("clrScheme").firstOrNull()?.elementChildren?.forEach { colorNode ->
                val srgb = colorNode.findChild("srgbClr")
                val hex = srgb?.getAttribute("val") ?: colorNode.findChild("sysClr")?.getAttribute("lastClr")
                ColorParser.parseHexColor(hex)?.let { colorMap[colorNode.name] = it }
            }

            val fontScheme = root.descendants("fontScheme").firstOrNull()
            // A missing or blank typeface leaves the font null.
            val major = fontScheme
                ?.findChild("majorFont")
                ?.findChild("latin")
                ?.getAttribute("typeface")
                ?.takeIf { it.isNotBlank() }
            val minor = fontScheme
                ?.findChild("minorFont")
                ?.findChild("latin")
                ?.getAttribute("typeface")
                ?.takeIf { it.isNotBlank() }

            return OfficeTheme(colorMap, major, minor)
        }
    }
}
