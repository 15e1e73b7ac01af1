/*
 * Streams float samples into a WAV file whose 44-byte header is written twice: first as zeros, so
 * the samples land after it, then for real once the data length is known. Call write any number of
 * times, then close last, since close rewrites the header and closes the file.
 */
package unnamed

import java.io.File
import java.io.RandomAccessFile
import kotlin.math.roundToInt

/**
 * Writes mono 16-bit PCM WAV from float samples (-1..1, clipped), streaming to [file]; the header's
 * sizes are filled in by [close].
 */
class WavWriter(file: File, private val sampleRate: Int) : AutoCloseable {
    private val out = RandomAccessFile(file, "rw")
    private var dataBytes = 0L

    init {
        // Truncating first means an existing longer file leaves no stray bytes after the new data.
        out.setLength(0L)
        out.write(ByteArray(HEADER_SIZE))
    }

    fun write(samples: FloatArray) {
        val bytes = ByteArray(samples.size * 2)
        samples.forEachIndexed { index, sample ->
            val value = (sample.coerceIn(-1f, 1f) * Short.MAX_VALUE).roundToInt()
            // Little-endian 16-bit samples, low byte first: 0.5 becomes 16384 (0x4000), written as
            // 0x00 then 0x40.
            bytes[index * 2] = value.toByte()
            bytes[index * 2 + 1] = (value shr 8).toByte()
        }
        out.write(bytes)
        dataBytes += bytes.size
    }

    override fun close() {
        out.use {
            it.seek(0L)
            it.write(header())
        }
    }

    private fun header(): ByteArray {
        val header = java.nio.ByteBuffer.allocate(HEADER_SIZE).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size counts everything after this field: the header's remaining 36 bytes plus
        // the sample bytes.
        header.putInt((36 + dataBytes).toInt())
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)
        header.putShort(1) // PCM
        header.putShort(1) // mono
        header.putInt(sampleRate)
        header.putInt(sampleRate * 2)
        header.putShort(2)
        header.putShort(16)
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(dataBytes.toInt())
        return header.array()
    }

    private companion object {
        const val HEADER_SIZE = 44
    }
}
