/*
 * Holds one float as a Compose animation vector so a single value can be animated. Index 0 reads
 * and writes that value; any other index reads as 0 and is ignored on write.
 */
package unnamed

import androidx.compose.animation.core.AnimationVector

internal class FloatVector1D(v: Float) : AnimationVector() {
    override val size: Int get() = 1
    var value = v
        private set

    override fun get(index: Int): Float {
        return when (index) {
            0 -> value
            else -> 0f
        }
    }

    override fun reset() {
        value = 0f
    }

    override fun set(index: Int, value: Float) {
        when (index) {
            0 -> this.value = value
        }
    }

    override
    fun equals(other: Any?): Boolean =
        other is FloatVector1D && other.value == value

    override fun hashCode(): Int = value.hashCode()
    /**
     * New vectors start at zero, the same value that reset leaves behind.
     */
    override fun newVector() = FloatVector1D(0f)

    override fun toString(): String = "AnimationVector1D: value = $value"

    fun getFirstValue(): Float = value
}
