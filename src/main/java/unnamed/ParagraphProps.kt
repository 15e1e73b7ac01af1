package unnamed

/** Paragraph properties as the list-style layers and the paragraph's pPr set them; lengths in px. */
class ParagraphProps(
    var align: String? = null,
    var marginLeft: Float? = null,
    var indent: Float? = null,
    var rtl: Boolean? = null,
    var defTabSize: Float? = null,
    var defaultRunProps: RunProps = RunProps(),
    var bullet: Bullet? = null,
    var bulletFont: String? = null,
    var bulletColor: Pair<Int, Float>? = null,
    var bulletSizePct: Float? = null,
    var bulletSizePts: Float? = null,
    var lineSpacing: TextSpacing? = null,
    var spaceBefore: TextSpacing? = null,
    var spaceAfter: TextSpacing? = null,
) {
    /** A copy whose run properties can be changed without touching this one's. */
    fun copy(): ParagraphProps = ParagraphProps(
        align, marginLeft, indent, rtl, defTabSize, defaultRunProps.copy(), bullet, bulletFont, bulletColor,
        bulletSizePct, bulletSizePts, lineSpacing, spaceBefore, spaceAfter,
    )
}
