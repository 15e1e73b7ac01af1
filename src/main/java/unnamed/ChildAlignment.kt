/*
 * Wraps an Int code as a distinct alignment type, with three predefined values: start 0, center 1,
 * end 2.
 */
package unnamed

@JvmInline
internal value class ChildAlignment internal constructor(
    private val value: Int,
) {
    internal companion object {
        internal val ALIGN_START: ChildAlignment = ChildAlignment(0)
        internal val ALIGN_CENTER: ChildAlignment = ChildAlignment(1)
        internal val ALIGN_END: ChildAlignment = ChildAlignment(2)
    }
}
