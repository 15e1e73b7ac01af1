/*
 * Describes a primitive serial type by its name and kind alone: it reports zero elements, and
 * every per-element query throws instead of returning a value.
 */
package unnamed

import kotlinx.serialization.descriptors.SerialDescriptor

internal class PrimitiveDescriptor(
    val serialName: String,
    val kind: e1f,
) : SerialDescriptor {
    override fun e(): String = serialName
    override fun h(): e1f = kind
    override fun b(): Int = 0
    /**
     * With an element count of zero, no index is valid, so each of these three lookups fails for
     * any argument.
     */
    override fun d(index: Int): SerialDescriptor = failElements()
    override fun f(index: Int): Boolean = failElements()
    override fun c(index: Int): String = failElements()

    /**
     * Two descriptors are equal when both name and kind match; hashCode combines those same two
     * values, so equal descriptors always hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrimitiveDescriptor) return false
        return e() == other.e() && h() == other.h()
    }

    override fun hashCode(): Int = e().hashCode() + h().hashCode() * 31

    override fun toString(): String = "PrimitiveDescriptor(${e()})"
    private fun failElements(): Nothing =
        throw IllegalStateException("Primitive descriptor does not have elements")
}
