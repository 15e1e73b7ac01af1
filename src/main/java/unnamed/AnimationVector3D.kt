/*
 * Holds a mutable three-component float vector behind the index-based members it overrides from
 * u10. a reads a component by index and e writes one. b reports the fixed size of 3. d zeroes the
 * vector in place. c returns a new zero vector, not a copy of this one.
 */
package unnamed

public class AnimationVector3D : u10 {
    public var v1: Float = 0f
    public var v2: Float = 0f
    public var v3: Float = 0f
    public val size: Int = 3
    public constructor(v1: Float, v2: Float, v3: Float) : super() {
        this.v1 = v1
        this.v2 = v2
        this.v3 = v3
    }

    override fun b(): Int {
        return this.size
    }

    /**
     * Maps indexes 0, 1 and 2 to v1, v2 and v3. Any other index, such as -1 or 3, reads as 0f
     * instead of throwing.
     */
    override fun a(index: Int): Float {
        if (index != 0) {
            if (index != 1) {
                if (index != 2) {
                    return 0f
                }
                return this.v3
            }
            return this.v2
        }
        return this.v1
    }

    /**
     * Uses the same index mapping as a. An index outside 0..2 is silently ignored and every
     * component stays unchanged.
     */
    override fun e(index: Int, value: Float) {
        if (index != 0) {
            if (index != 1) {
                if (index != 2) {
                    return
                }
                this.v3 = value
            } else {
                this.v2 = value
            }
        } else {
            this.v1 = value
        }
    }

    override fun d() {
        this.v1 = 0f
        this.v2 = 0f
        this.v3 = 0f
    }

    override fun c(): AnimationVector3D {
        return AnimationVector3D(0f, 0f, 0f)
    }

    public override operator fun equals(other: Any?): Boolean {
        if (other is AnimationVector3D) {
            return other.v1 == this.v1 && other.v2 == this.v2 && other.v3 == this.v3
        }
        return false
    }

    public override fun hashCode(): Int {
        return (this.v1.hashCode() * 31 + this.v2.hashCode()) * 31 + this.v3.hashCode()
    }

    public override fun toString(): String {
        return "AnimationVector3D: v1 = ${this.v1}, v2 = ${this.v2}, v3 = ${this.v3}"
    }
}
