/*
 * Queues bytes in buffer and passes them on to sink: each write method checks closed, appends to
 * buffer, then calls emitCompleteSegments, which hands buffer.g() bytes to sink.n0 when that is
 * positive. When closed, most methods call j1h.a("closed") and, should it return, give null or 0,
 * while the OutputStream from A1 calls rt8.a instead. flush and close pass the whole buffer size
 * on, and close then closes sink.
 */
package unnamed

import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * A [xx1] which wraps a lower-level [sink][i1i] and provides higher-level operations to
 * write to it.
 */
class RealBufferedSink(
    @JvmField val sink: i1i,
) : xx1 {
    /**
     * t() hands out this buffer directly, so bytes put there reach sink only at the next emit,
     * flush or close.
     */
    @JvmField
    val buffer: dx1 = dx1()

    /**
     * close sets it and nothing here clears it; the write methods, flush and emitCompleteSegments
     * test it first, while T0 does so only through emitCompleteSegments.
     */
    @JvmField
    var closed: Boolean = false

    override fun A1(): OutputStream {
        return object : OutputStream() {
            override fun close() = this@RealBufferedSink.close()

            /**
             * Unlike the stream's write methods, flush on a closed sink does nothing instead of
             * calling rt8.a.
             */
            override fun flush() {
                if (!closed) this@RealBufferedSink.flush()
            }

            override fun write(b: Int) {
                if (!closed) {
                    // Only the low 8 bits are kept: 0x1FF becomes byte -1, then Int -1.
                    buffer.writeByte(b.toByte().toInt())
                    emitCompleteSegments()
                    return
                }
                rt8.a("closed")
            }

            override fun write(data: ByteArray, offset: Int, byteCount: Int) {
                if (!closed) {
                    buffer.write(data, offset, byteCount)
                    emitCompleteSegments()
                    return
                }
                rt8.a("closed")
            }

            override fun toString() = "${this@RealBufferedSink}.outputStream()"
        }
    }

    override fun D0(value: Long): xx1? {
        if (!closed) {
            buffer.D0(value)
            return emitCompleteSegments()
        }
        j1h.a("closed")
        return null
    }

    override fun G0(byteString: v22): xx1? {
        if (!closed) {
            buffer.G0(byteString)
            return emitCompleteSegments()
        }
        j1h.a("closed")
        return null
    }

    /**
     * Calls source.v0(buffer, 8192) until it returns -1, summing the other returns; a source that
     * is exhausted at once yields 0.
     */
    override fun T0(source: lci): Long {
        var totalBytesRead = 0L
        while (true) {
            val readCount: Long = source.v0(buffer, 8192L)
            if (readCount == -1L) break
            totalBytesRead += readCount
            emitCompleteSegments()
        }
        return totalBytesRead
    }

    override fun write(source: ByteBuffer): Int {
        if (!closed) {
            val result = buffer.write(source)
            emitCompleteSegments()
            return result
        }
        j1h.a("closed")
        return 0
    }

    override fun n0(source: dx1, byteCount: Long) {
        if (!closed) {
            buffer.n0(source, byteCount)
            emitCompleteSegments()
            return
        }
        j1h.a("closed")
    }

    fun emitCompleteSegments(): xx1? {
        if (!closed) {
            // A zero or negative g() skips the sink call; this is returned either way for
            // chaining.
            val byteCount: Long = buffer.g()
            if (byteCount > 0L) sink.n0(buffer, byteCount)
            return this
        }
        j1h.a("closed")
        return null
    }

    override fun f0(string: String): xx1? {
        if (!closed) {
            buffer.f0(string)
            return emitCompleteSegments()
        }
        j1h.a("closed")
        return null
    }

    override fun flush() {
        if (!closed) {
            // Passes buffer.size(), not g(), so everything buffered goes to sink before
            // sink.flush().
            if (buffer.size() > 0L) {
                sink.n0(buffer, buffer.size())
            }
            sink.flush()
            return
        }
        j1h.a("closed")
    }

    override fun g1(value: Long): xx1? {
        if (!closed) {
            buffer.g1(value)
            return emitCompleteSegments()
        }
        j1h.a("closed")
        return null
    }

    override fun isOpen(): Boolean = !closed

    override fun close() {
        // A second close returns at once, so sink is closed only once.
        if (closed) return

        // Emit buffered data to the underlying sink. If this fails, we still need
        // to close the sink; otherwise we risk leaking resources.
        var thrown: Throwable? = null
        try {
            if (buffer.size() > 0L) {
                sink.n0(buffer, buffer.size())
            }
        } catch (e: Throwable) {
            thrown = e
        }

        try {
            sink.close()
        } catch (e: Throwable) {
            // The first failure wins: an error from sink.close() is dropped if writing the buffer
            // already failed.
            if (thrown == null) thrown = e
        }
        // Set before rethrowing, so a failed close is not retried and later writes see a closed
        // sink.
        closed = true

        if (thrown != null) throw thrown
    }

    override fun t(): dx1 = buffer

    override fun u(): wsj = sink.u()

    override fun toString() = "buffer($sink)"

    override fun write(source: ByteArray): xx1? {
        if (!closed) {
            buffer.write(source)
            return emitCompleteSegments()
        }
        j1h.a("closed")
        return null
    }

    override fun write(source: ByteArray, offset: Int, byteCount: Int): xx1? {
        if (!closed) {
            buffer.write(source, offset, byteCount)
            return emitCompleteSegments()
        }
        j1h.a("closed")
        return null
    }

    override fun writeByte(b: Int): xx1? {
        if (!closed) {
            buffer.writeByte(b)
            return emitCompleteSegments()
        }
        j1h.a("closed")
        return null
    }

    override fun writeInt(i: Int): xx1? {
        if (!closed) {
            buffer.writeInt(i)
            return emitCompleteSegments()
        }
        j1h.a("closed")
        return null
    }

    override fun writeShort(s: Int): xx1? {
        if (!closed) {
            buffer.writeShort(s)
            return emitCompleteSegments()
        }
        j1h.a("closed")
        return null
    }
}
