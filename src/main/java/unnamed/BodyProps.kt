package unnamed

/**
 * A text box's bodyPr, merged: insets in px, anchor, wrap, vertical text mode, autofit
 * (0 none, 1 normAutofit, 2 spAutoFit) with its font scale and line spacing reduction, columns and
 * column gap in px, and spcFirstLastPara.
 */
data class BodyProps(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val anchor: String,
    val wrap: Boolean,
    val vert: String?,
    val autofit: Int,
    val fontScale: Float,
    val lnSpcReduction: Float,
    val numCol: Int,
    val spcCol: Float,
    val spcFirstLastPara: Boolean,
)
