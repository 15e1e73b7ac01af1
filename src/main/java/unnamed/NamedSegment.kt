/*
 * Path-style segment with a name and an optional prefix and suffix. Building is delegated to j5g.a
 * with context.d() and the segment index. Equality covers all three fields.
 */
package unnamed

internal class NamedSegment constructor(
    public val name: String,
    private val prefix: String?,
    private val suffix: String?,
) : h5g() {
    override fun a(context: v5g, segmentIndex: Int): i5g =
        j5g.a(context.d(), segmentIndex, name, prefix, suffix, false)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamedSegment) return false

        if (name != other.name) return false
        if (prefix != other.prefix) return false
        if (suffix != other.suffix) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + (prefix?.hashCode() ?: 0)
        result = 31 * result + (suffix?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Renders like a template, e.g. name "id" with prefix "/" and no suffix gives "/{id}".
        return "${prefix ?: ""}{${name}}${suffix ?: ""}"
    }
}
