/*
 * Holds four float insets, one per side, in top, right, bottom, left order.
 */
package unnamed

class EdgeInsets(
    val top: Float,
    val right: Float,
    val bottom: Float,
    val left: Float
)
