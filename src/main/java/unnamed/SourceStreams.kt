/*
 * Adapts a ByteReadPacket to an InputStream that reads one byte at a time, with close passed
 * through to the packet.
 */
package unnamed

import java.io.InputStream
import kotlin.math.min

val charBuffer = CharArray(8 * 1024)

/** Converts a [ByteReadPacket] to an [InputStream]. */
fun ByteReadPacket.asInputStream(): InputStream {
    return object : InputStream() {
        /**
         * remaining is a Long, so it is capped at Int.MAX_VALUE before narrowing.
         */
        override fun available(): Int = min(remaining, Int.MAX_VALUE.toLong()).toInt()

        override fun close() {
            this@asInputStream.close()
        }

        override fun read(): Int {
            if (this@asInputStream.isEmpty) return -1
            // Masking maps the signed byte to 0..255, so -1 still means end of stream.
            return this@asInputStream.readByte().toInt() and 0xFF
        }
    }
}
