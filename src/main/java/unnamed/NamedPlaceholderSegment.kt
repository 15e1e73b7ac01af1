/*
 * Describes a named placeholder with optional text before and after it. It builds its result
 * through j5g.a with the last flag true, and it compares, hashes and prints by name, prefix and
 * suffix.
 */
package unnamed

class NamedPlaceholderSegment(
        val name: String,
        val prefix: String?,
        val suffix: String?
) : h5g() {
    override fun a(context: v5g, segmentIndex: Int):
            i5g = j5g.a(
        context.d(), segmentIndex, name, prefix, suffix, true
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamedPlaceholderSegment) return false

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
        // Prefix "x", name "n" and a null suffix print as x{n?}, since a null part prints nothing.
        return "${prefix ?: ""}{$name?}${suffix ?: ""}"
    }
}
