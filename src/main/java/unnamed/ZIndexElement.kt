/*
 * Builds a modifier element for a z-index: b creates a bsl node with the value, and f pushes it
 * into an existing node; equality and hash use only zIndex.
 */
package unnamed

internal class ZIndexElement(
    val zIndex: Float,
) : q7c<bsl>() {
    override fun b(): bsl = bsl(zIndex)

    override fun f(node: bsl) {
        node.Y2(zIndex)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ZIndexElement) return false

        // compareTo treats NaN as equal to itself and 0.0 as different from -0.0, which matches
        // Float.hashCode, so equal elements hash alike.
        if (zIndex.compareTo(other.zIndex) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        return zIndex.hashCode()
    }

    override fun toString(): String = "ZIndexElement(zIndex=$zIndex)"
}
