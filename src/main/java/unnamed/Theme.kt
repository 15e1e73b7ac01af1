/*
 * Holds a document theme's fonts and style lists, parsed from theme XML or taken from a shared
 * default. fromElement reads fontScheme and fmtScheme under the first themeElements, and
 * OfficeTheme.fromXml supplies the base fonts. resolveTypeface maps theme font tokens to names,
 * falling back to the base fonts.
 */
package unnamed

class Theme(
    val base: OfficeTheme,
    val majorEastAsian: String?,
    val minorEastAsian: String?,
    val majorComplex: String?,
    val minorComplex: String?,
    val fillStyles: List<XNode>,
    val backgroundStyles: List<XNode>,
    val lineStyles: List<XNode>,
    val effectStyles: List<XNode>,
) {
    /**
     * Example: "+mj-ea" with majorEastAsian null returns base.majorFont, "Arial" comes back
     * unchanged, and an empty string gives null like null input.
     */
    fun resolveTypeface(typeface: String?): String? = when (typeface) {
        null -> null
        "+mj-lt" -> base.majorFont
        "+mn-lt" -> base.minorFont
        "+mj-ea" -> majorEastAsian ?: base.majorFont
        "+mn-ea" -> minorEastAsian ?: base.minorFont
        "+mj-cs" -> majorComplex ?: base.majorFont
        "+mn-cs" -> minorComplex ?: base.minorFont
        "" -> null
        else -> typeface
    }

    companion object {
        /**
         * Built once and returned by every getDefault call, with all style lists empty.
         */
        private val DEFAULT = Theme(
            base = OfficeTheme.getDefault(),
            majorEastAsian = null,
            minorEastAsian = null,
            majorComplex = null,
            minorComplex = null,
            fillStyles = emptyList(),
            backgroundStyles = emptyList(),
            lineStyles = emptyList(),
            effectStyles = emptyList(),
        )

        fun getDefault(): Theme = DEFAULT

        fun fromElement(root: XNode?): Theme {
            if (root == null) return getDefault()
            // Only the first themeElements match counts; without one, every script font is null
            // and every list empty.
            val themeElements = root.descendants("themeElements").firstOrNull()
            val fontScheme = themeElements?.findChild("fontScheme")
            val fmtScheme = themeElements?.findChild("fmtScheme")
            // Fill and background lists keep every element child, while line and effect lists keep
            // only ln and effectStyle children.
            return Theme(
                base = OfficeTheme.fromXml(root),
                majorEastAsian = findTypeface(fontScheme, "majorFont", "ea"),
                minorEastAsian = findTypeface(fontScheme, "minorFont", "ea"),
                majorComplex = findTypeface(fontScheme, "majorFont", "cs"),
                minorComplex = findTypeface(fontScheme, "minorFont", "cs"),
                fillStyles = fmtScheme?.findChild("fillStyleLst")?.elementChildren.orEmpty(),
                backgroundStyles = fmtScheme?.findChild("bgFillStyleLst")?.elementChildren.orEmpty(),
                lineStyles = fmtScheme?.findChild("lnStyleLst")?.findChildren("ln").orEmpty(),
                effectStyles = fmtScheme?.findChild("effectStyleLst")?.findChildren("effectStyle").orEmpty(),
            )
        }

        /**
         * Blank typefaces become null so resolveTypeface falls back to the base font.
         */
        private fun findTypeface(fontScheme: XNode?, collection: String, script: String): String? =
            fontScheme?.findChild(collection)
                ?.findChild(script)
                ?.getAttribute("typeface")
                ?.takeIf { it.isNotBlank() }
    }
}
