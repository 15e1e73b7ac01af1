/*
 * Wraps an Int as a distinct type; the alias constants reuse existing values, so OneAlias2 equals
 * One.
 */
package unnamed

inline class IntModes(@PublishedApi internal val value: Int) {
    companion object {
        val One = IntModes(1)
        val Two = IntModes(2)
        val OneAlias = One
        val TwoAlias = Two
        val Three = IntModes(3)
        val OneAlias2 = OneAlias
    }
}
