/*
 * Resolves an anchor through the inherited resolveAnchor, turns it into a writer index, and reads
 * the size or entry stored there.
 */
package unnamed

import androidx.compose.runtime.Anchor

class WriterTextLayoutAdapter(private val writer: GroupWriter) : AnchorLookup() {
    override fun sizeOf(anchor: Anchor): Int = writer.sizeAt(writer.anchorIndex(resolveAnchor(anchor)))

    override fun entryOf(anchor: Anchor): WriterEntry = writer.entryAt(writer.anchorIndex(resolveAnchor(anchor)))
}
