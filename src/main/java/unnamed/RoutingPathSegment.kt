/*
 * Pairs a segment string with its RoutingKind. Equality, hashing and the text form all use both
 * fields, and the segment-prefixed properties return the same two values.
 */
package unnamed

class RoutingPathSegment(
    val value: String,
    val kind: RoutingKind,
) {
    val segmentKind: RoutingKind
        get() = this.kind

    val segmentValue: String
        get() = this.value

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RoutingPathSegment) return false

        if (this.value != other.value) return false
        return this.kind == other.kind
    }

    override fun hashCode(): Int {
        var result = this.value.hashCode()
        result = 31 * result + this.kind.hashCode()
        return result
    }

    override fun toString(): String {
        return "RoutingPathSegment(value=${this.value}, kind=${this.kind})"
    }
}
