/*
 * Adds a stroke's color, width and corner radius to StyleSpec.
 */
package unnamed

interface StrokeStyle:StyleSpec {
    val color: Long
    val width: Float
    val cornerRadius: Float
}
