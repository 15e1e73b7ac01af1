package unnamed

/**
 * Resolves DrawingML colour elements against a [theme] and the colour map in force ([colorOverrides]
 * maps slide colour names such as "tx1" to theme slots).
 */
class ColorResolver(val theme: Theme, val colorOverrides: Map<String, String>) {
    /** The theme source the text writers read fonts and colours from. */
    val themeHolder: ColorResolver get() = this

    fun resolve(node: XNode?, placeholder: Int? = null): Pair<Int, Float>? =
        ColorParser.resolveColor(node, theme.base, colorOverrides, placeholder)

    fun resolveColor(node: XNode?): Pair<Int, Float>? = resolve(node)

    fun colorOf(node: XNode?): Pair<Int, Float>? = resolve(node)

    fun resolveFont(typeface: String?): String? = theme.resolveTypeface(typeface)
}
