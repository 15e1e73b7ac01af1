/*
 * Holds small geometry helpers shared by drawing code, such as a four-value maximum.
 */
package unnamed

object GeometryUtil {
    fun maxOf4(a: Float, b: Float, c: Float, d: Float): Float = maxOf(maxOf(a, b), maxOf(c, d))
}
