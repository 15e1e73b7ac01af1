package unnamed

/**
 * A shape's outline as SVG paths in pixels, with the text rectangle its geometry defines
 * (relative to the shape box).
 */
class PathSet(
    val paths: List<Path>,
    val textLeft: Float,
    val textTop: Float,
    val textRight: Float,
    val textBottom: Float,
) {
    /** One SVG path; [fillMode] is the DrawingML fill attribute ("norm", "none", "lighten"...). */
    class Path(val pathData: String, val fillMode: String, val stroked: Boolean, val closed: Boolean)
}
