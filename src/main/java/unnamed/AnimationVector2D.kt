/*
 * Holds a two-component float vector for Compose animations, exposing v1 and v2 through
 * index-based get and set so the animation framework can read and write components by position.
 */
package unnamed

import androidx.compose.animation.core.AnimationVector

public class AnimationVector2D(public var v1: Float, public var v2: Float) : AnimationVector() {

    override val size: Int = 2

    override fun newZeroVector(): AnimationVector2D = AnimationVector2D(0f, 0f)

    /**
     * Indices other than 0 and 1 read as 0f rather than failing, and set ignores them in the same
     * way.
     */
    override fun get(index: Int): Float =
        when (index) {
            0 -> v1
            1 -> v2
            else -> 0f
        }

    override fun set(index: Int, value: Float) {
        when (index) {
            0 -> v1 = value
            1 -> v2 = value
        }
    }

    override fun reset() {
        v1 = 0f
        v2 = 0f
    }

    override fun equals(other: Any?): Boolean =
        other is AnimationVector2D && other.v1 == v1 && other.v2 == v2

    override fun hashCode(): Int {
        var result = v1.hashCode()
        result = 31 * result + v2.hashCode()
        return result
    }

    override fun toString(): String = "AnimationVector2D: v1 = $v1, v2 = $v2"
}
