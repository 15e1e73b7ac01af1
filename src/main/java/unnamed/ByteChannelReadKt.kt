/*
 * Reads from the channel straight into the free space of a BufferChunk, between writePosition and
 * limit, through a duplicate of its backing buffer. It then commits however many bytes actually
 * arrived.
 */
package unnamed

import java.nio.channels.ReadableByteChannel

internal fun ReadableByteChannel.readFrom(buffer: BufferChunk): Int {
    // With no free space after the write position, this returns 0 without calling read.
    if (buffer.limit - buffer.writePosition == 0) return 0

    val size = buffer.limit - buffer.writePosition

    // A writePosition beyond limit leaves size negative, and this throws IllegalArgumentException.
    require(1 <= size) { "size 1 is greater than buffer's remaining capacity $size" }

    val bb = buffer.backing.duplicate()
    val start = buffer.writePosition
    bb.limit(buffer.limit)
    bb.position(start)

    // Returns the channel's own count, which may be -1 at end of stream while zero bytes are
    // committed.
    val rc = read(bb)
    val position = bb.position() - start
    if (position !in 0..size) {
        invalidPositionChange(position, 1)
    }
    buffer.commitWritten(position)

    return rc
}
