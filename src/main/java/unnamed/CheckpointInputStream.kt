/*
 * Wraps a stream so single-byte and ranged reads first run the checkpoint callback, then report
 * how many bytes arrived. End of stream and zero-length reads report nothing.
 */
package unnamed

import java.io.FilterInputStream
import java.io.InputStream

class CheckpointInputStream(
    input: InputStream,
    private val checkpoint: () -> Unit,
    private val onBytes: (Long) -> Unit,
) : FilterInputStream(input) {
    override fun read(): Int {
        checkpoint()
        val value = super.read()
        if (value >= 0) onBytes(1)
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        checkpoint()
        val count = super.read(buffer, offset, length)
        if (count > 0) onBytes(count.toLong())
        return count
    }
}
