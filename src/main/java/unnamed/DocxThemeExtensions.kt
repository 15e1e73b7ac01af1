package unnamed

// What the DOCX renderer reads from the document theme: its colour scheme and minor (body) font.

fun Theme.Companion.readTheme(root: XNode?): Theme = fromElement(root)

fun Theme.getColor(name: String?): Int? = base.getColor(name)

val Theme.minorFont: String? get() = base.minorFont

val Theme.majorFont: String? get() = base.majorFont

/** The font of body text when a run names none: the theme's minor font. */
val Theme.defaultFont: String? get() = base.minorFont
