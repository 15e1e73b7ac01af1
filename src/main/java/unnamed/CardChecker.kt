package unnamed

import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Storage card check: writes a known pattern to a scratch area of a volume, reads it back, and
 * reports the write and read speed and any block that didn't come back as written
 * ([runCardCheck] does the work).
 */
class CardChecker {

    enum class Phase { WRITING, VERIFYING }

    data class Progress(
        val phase: Phase,
        val bytesDone: Long,
        val bytesTotal: Long,
        val elapsedSeconds: Double,
    ) {
        val fraction: Float get() = if (bytesTotal > 0L) (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f
        /** Bytes per second so far. */
        val speed: Double get() = if (elapsedSeconds > 0.0) bytesDone / elapsedSeconds else 0.0
    }

    /** [firstBadOffset] is -1 when every block came back intact. */
    data class Result(
        val bytesTested: Long,
        val badBlocks: Long,
        val firstBadOffset: Long,
        val writeElapsedSeconds: Double,
        val readElapsedSeconds: Double,
    ) {
        val passed: Boolean get() = badBlocks == 0L
        val writeSpeed: Double get() = if (writeElapsedSeconds > 0.0) bytesTested / writeElapsedSeconds else 0.0
        val readSpeed: Double get() = if (readElapsedSeconds > 0.0) bytesTested / readElapsedSeconds else 0.0
    }

    /** Tests about [sizeBytes] of free space in [directory], off the main thread. */
    suspend fun check(directory: File, sizeBytes: Long, onProgress: (Progress) -> Unit): Result =
        withContext(Dispatchers.IO) { runCardCheck(directory, sizeBytes, onProgress) }

    /** Fills [buffer] with the pattern of block [index]: a xorshift stream seeded by the index, so
     *  a block written to the wrong place or left stale fails the comparison. */
    internal fun fillBlock(buffer: ByteArray, index: Long) {
        var state = index * -0x61c8864680b583ebL + 0x2545F4914F6CDD1DL
        var i = 0
        while (i < buffer.size) {
            state = state xor (state shl 13)
            state = state xor (state ushr 7)
            state = state xor (state shl 17)
            var word = state
            var b = 0
            while (b < 8 && i < buffer.size) {
                buffer[i++] = word.toByte()
                word = word ushr 8
                b++
            }
        }
    }

    /** Reads until [buffer] is full or the stream ends; returns the bytes read (0 at the end). */
    internal fun readBlock(input: InputStream, buffer: ByteArray): Int {
        var total = 0
        while (total < buffer.size) {
            val read = input.read(buffer, total, buffer.size - total)
            if (read < 0) break
            total += read
        }
        return total
    }

    /** Seconds since [startNanos]; 0 while no bytes are done. */
    internal fun elapsedFor(bytes: Long, startNanos: Long): Double =
        if (bytes <= 0L) 0.0 else (System.nanoTime() - startNanos) / 1_000_000_000.0
}
