/*
 * Opens a Uri with MediaExtractor, selects the first AAC audio track ("audio/mp4a-latm"), and
 * copies its compressed samples into a MediaMuxer track without decoding them. Callers get a
 * reader from open, then call copySamplesTo with a muxer that already has the track added and has
 * been started, and finally close the reader to release the extractor.
 */
package unnamed

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import kotlinx.coroutines.ensureActive
import java.nio.ByteBuffer
import kotlin.coroutines.coroutineContext

internal class MediaTrackReader private constructor(
    private val extractor: MediaExtractor,
    val format: MediaFormat,
) : AutoCloseable {
    suspend fun copySamplesTo(muxer: MediaMuxer, track: Int, timeOriginUs: Long) {
        // The buffer size comes from the format's max input size, or 256 KiB when that is absent
        // or unreadable, clamped to 64 KiB..4 MiB. A reported 16 KiB therefore becomes 64 KiB, and
        // 8 MiB becomes 4 MiB.
        val bufferSize = (if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            try {
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } catch (e: Throwable) {
                256 * 1024
            }
        } else {
            256 * 1024
        }).coerceIn(64 * 1024, 4 * 1024 * 1024)

        val buffer = ByteBuffer.allocateDirect(bufferSize)
        val info = MediaCodec.BufferInfo()

        while (true) {
            // Checks for cancellation before each sample, so a cancelled coroutine stops the copy
            // between samples.
            coroutineContext.ensureActive()

            buffer.clear()
            val size = extractor.readSampleData(buffer, 0)
            // A negative size means the track has no more samples.
            if (size < 0) break

            val originalTimeUs = extractor.sampleTime
            // Samples earlier than timeOriginUs are skipped but still advanced past. Kept samples
            // are shifted so that timeOriginUs becomes time zero; a sample at 5,000,000 with an
            // origin of 2,000,000 is written at 3,000,000.
            if (originalTimeUs >= timeOriginUs) {
                val relativeTimeUs = (originalTimeUs - timeOriginUs).coerceAtLeast(0L)
                info.set(0, size, relativeTimeUs, extractor.sampleFlags)

                // Position and limit are set explicitly so the muxer reads exactly the size bytes
                // of this sample.
                buffer.position(0)
                buffer.limit(size)
                muxer.writeSampleData(track, buffer, info)
            }

            extractor.advance()
        }
    }

    override fun close() {
        extractor.release()
    }

    companion object {
        /**
         * Returns null when the source cannot be read or has no matching track, releasing the
         * extractor in both cases. On success the reader owns the extractor and releases it in
         * close.
         */
        fun open(context: Context, input: Uri): MediaTrackReader? {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(context, input, null)
                val trackCount = extractor.trackCount
                for (i in 0 until trackCount) {
                    val format = extractor.getTrackFormat(i)
                    if (format.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm", ignoreCase = true)) {
                        extractor.selectTrack(i)
                        return MediaTrackReader(extractor, format)
                    }
                }
            } catch (e: Throwable) {
            }
            extractor.release()
            return null
        }
    }
}
