/*
 * Exposes a ByteBuffer as an okio Source over the bytes from its position to its limit when this
 * is called, using a slice whose position advances as each read copies bytes into the sink.
 */
package unnamed

import java.nio.ByteBuffer
import kotlin.math.min
import okio.Buffer
import okio.Source
import okio.Timeout

fun ByteBuffer.asSource(): Source {
    return object : Source {
        private val sliced = slice()
        private val capacity = sliced.capacity()

        override fun close() {}

        override fun timeout() = Timeout.NONE

        override fun read(sink: Buffer, byteCount: Long): Long {
            if (sliced.position() == capacity) {
                return -1L
            }
            // Each read moves the slice limit to at most byteCount bytes past the current
            // position, never beyond the slice capacity.
            val end = min((sliced.position() + byteCount).toInt(), capacity)
            sliced.limit(end)
            return sink.write(sliced).toLong()
        }
    }
}
