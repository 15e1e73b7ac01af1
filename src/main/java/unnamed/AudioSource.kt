package unnamed

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.nio.ByteBuffer

/**
 * The AAC track of a media file, copied as-is (no re-encoding) into a muxer next to new video
 * ([AvcMp4Encoder]).
 */
internal class AudioSource private constructor(
    private val extractor: MediaExtractor,
    val format: MediaFormat,
) : AutoCloseable {

    /**
     * Writes the samples from [originUs] on into [track] of [muxer], shifted so that [originUs]
     * becomes time 0.
     */
    fun copySamplesTo(muxer: MediaMuxer, track: Int, originUs: Long) {
        val size = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE).coerceAtLeast(64 * 1024)
        } else {
            256 * 1024
        }
        val buffer = ByteBuffer.allocate(size)
        val info = MediaCodec.BufferInfo()
        extractor.seekTo(originUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        while (true) {
            val read = extractor.readSampleData(buffer, 0)
            if (read < 0) break
            val time = extractor.sampleTime
            if (time >= originUs) {
                info.set(0, read, time - originUs, extractor.sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME)
                muxer.writeSampleData(track, buffer, info)
            }
            if (!extractor.advance()) break
        }
    }

    override fun close() {
        runCatching { extractor.release() }
    }

    companion object {
        /** The first AAC track of [input]; null when it has none or can't be read. */
        fun create(context: Context, input: Uri): AudioSource? {
            val extractor = MediaExtractor()
            return try {
                extractor.setDataSource(context, input, null)
                val index = (0 until extractor.trackCount).firstOrNull {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_AAC
                }
                if (index == null) {
                    extractor.release()
                    null
                } else {
                    extractor.selectTrack(index)
                    AudioSource(extractor, extractor.getTrackFormat(index))
                }
            } catch (error: Exception) {
                extractor.release()
                null
            }
        }
    }
}
