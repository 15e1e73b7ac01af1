package unnamed

// Members the slide renderer reads from the shared Office model classes under its own names.

fun toCssColor(rgb: Int, alpha: Float): String = ColorParser.toCssColor(rgb, alpha)

val ColorStop.color: Int get() = rgb

val Bounds.left: Float get() = x

val Bounds.top: Float get() = y

/** CSS font-family list for a typeface or a theme font token such as "+mj-lt". */
fun Theme.fontFamilyCss(typeface: String?): String = fontFamilyCss(resolveTypeface(typeface))

fun ShapeTransform.toBounds(xfrm: XNode): Bounds = fromXfrm(xfrm)

val TableStyles.instance: TableStyles get() = this

val TableStyles.tableGridStyle: XNode? get() = tableGridStyleNode

val TableStyles.mediumStyle: XNode? get() = mediumStyleNode
