/*
 * Marks a snapshot as Read or Write using an Int.
 */
package unnamed

@JvmInline
internal value class SnapshotKind private constructor(private val value: Int) {
    companion object {
        val Read = SnapshotKind(0)
        val Write = SnapshotKind(1)
    }
}
