/*
 * Contract for a surface with integer width, height and density that can be refreshed.
 */
package unnamed

interface SizedSurface {
    val width: Int
    val height: Int
    val density: Int

    fun refresh()

    companion object
}
