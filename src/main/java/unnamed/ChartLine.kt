package unnamed

/** A resolved DrawingML line: RGB colour, alpha, width in px, prstDash name, SVG cap and join, and its line ends. */
data class ChartLine(
    val color: Int,
    val alpha: Float,
    val width: Float,
    val dash: String?,
    val cap: String,
    val join: String,
    val headEnd: LineEnd?,
    val tailEnd: LineEnd?,
)
