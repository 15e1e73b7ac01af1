/*
 * Encodes equal-sized bitmaps into H.264 video inside an MP4 file, and can copy the input's audio
 * samples in after the video. The constructor gets a started encoder from createCodec, opens the
 * muxer and, if asked, the audio source. Each queueFrame converts one bitmap to YUV, queues it and
 * drains whatever output is ready. The muxer is started only when the encoder reports its output
 * format, with the video track and any audio track added together. Callers queue frames, then call
 * finish once to send end of stream, write the remaining video and the audio, and stop the muxer,
 * then close to release everything.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class AvcMp4Encoder(
    context: Context,
    input: Uri,
    output: File,
    private val width: Int,
    private val height: Int,
    frameRate: Int,
    bitrate: Int,
    preserveAacAudio: Boolean
) : AutoCloseable {
    /**
     * Reused for every dequeueOutputBuffer call; drainOutput reads the flags, offset and size the
     * codec fills into it.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Scratch array with one int per pixel, handed to each conversion call.
     */
    private val pixels = IntArray(width * height)
    /**
     * Microseconds per frame, used to stamp the end-of-stream buffer; 30 fps gives 33_333, and a
     * rate of 0 is raised to 1, giving 1_000_000.
     */
    private val frameDuration = 1_000_000L / frameRate.coerceAtLeast(1)
    private var videoTrack = -1
    private var audioTrack = -1
    /**
     * createCodec returns a codec that is already started, which is why codecStarted begins as
     * true.
     */
    private val codecWithFormat = createCodec(width, height, frameRate, bitrate)
    private val codec = codecWithFormat.first
    private val colorFormat = codecWithFormat.second
    private var codecStarted = true
    /**
     * If the muxer cannot be opened, the constructor throws before close can ever run, so the
     * started codec is stopped and released here first.
     */
    private val muxer = try {
        MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    } catch (throwable: Throwable) {
        runCatching { codec.stop() }
        runCatching { codec.release() }
        throw throwable
    }
    private val audioSource = if (preserveAacAudio) {
        AudioSource.create(context, input)
    } else {
        null
    }

    private var muxerStarted = false
    private var finished = false
    private var lastPts = 0L

    // Row stride and slice height the encoder expects, never smaller than the frame itself.
    private val alignment: Pair<Int, Int> by lazy {
        var alignedWidth = width
        var alignedHeight = height
        val format = runCatching { codec.inputFormat }.getOrNull()
        if (format != null && format.containsKey(MediaFormat.KEY_STRIDE)) {
            runCatching { format.getInteger(MediaFormat.KEY_STRIDE) }.getOrNull()?.let {
                alignedWidth = it
            }
        }
        if (format != null && format.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) {
            runCatching { format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) }.getOrNull()?.let {
                alignedHeight = it
            }
        }
        Pair(alignedWidth.coerceAtLeast(width), alignedHeight.coerceAtLeast(height))
    }

    fun hasAudioTrack(): Boolean = audioSource != null

    suspend fun queueFrame(bitmap: Bitmap, presentationTimeUs: Long) {
        if (finished) error("The video encoder is already finished.")
        if (bitmap.width != width || bitmap.height != height) {
            throw IllegalArgumentException("Unexpected interpolation frame size.")
        }
        var index: Int
        // Polls with a 10 ms timeout and drains output between attempts so the encoder can free
        // input buffers; ensureActive lets cancellation end the loop.
        while (true) {
            coroutineContext.ensureActive()
            index = codec.dequeueInputBuffer(10_000L)
            if (index >= 0) break
            drainOutput(false)
        }

        // For the flexible format the Image API is tried first and the raw buffer with the stride
        // and slice height is the fallback; other formats always use the raw buffer.
        val byteCount = if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
            val image = runCatching { codec.getInputImage(index) }.getOrNull()
            if (image != null) {
                bitmapToFlexibleImage(bitmap, image, pixels)
                // Reports a tightly packed 4:2:0 size, e.g. 1280×720 gives 1_382_400 bytes.
                width * height * 3 / 2
            } else {
                val buffer = codec.getInputBuffer(index)
                    ?: error("H.264 encoder input buffer is unavailable.")
                bitmapToYuvBuffer(
                    bitmap,
                    buffer,
                    colorFormat,
                    pixels,
                    alignment.first,
                    alignment.second
                )
            }
        } else {
            val buffer = codec.getInputBuffer(index)
                ?: error("H.264 encoder input buffer is unavailable.")
            bitmapToYuvBuffer(
                bitmap,
                buffer,
                colorFormat,
                pixels,
                alignment.first,
                alignment.second
            )
        }
        codec.queueInputBuffer(index, 0, byteCount, presentationTimeUs, 0)
        // Remembered so finish can stamp end of stream one frame later.
        lastPts = presentationTimeUs
        drainOutput(false)
    }

    suspend fun finish(audioTimeOriginUs: Long) {
        if (finished) return
        while (true) {
            coroutineContext.ensureActive()
            val index = codec.dequeueInputBuffer(10_000L)
            if (index >= 0) {
                // The end-of-stream buffer is empty and stamped one frame after the last one;
                // lastPts 1_000_000 at 30 fps gives 1_033_333.
                codec.queueInputBuffer(
                    index,
                    0,
                    0,
                    lastPts + frameDuration,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                )
                break
            }
            drainOutput(false)
        }

        // Blocks until the encoder emits its end-of-stream flag, so every video sample is written
        // before any audio.
        drainOutput(true)
        val source = audioSource
        // Audio is copied only if an audio track was added when the muxer started.
        if (source != null && audioTrack >= 0) {
            source.copySamplesTo(muxer, audioTrack, audioTimeOriginUs)
        }
        // Marked finished before the check below, so a failed finish still rejects further frames
        // and a repeat call returns at once.
        finished = true
        // Without a format change the muxer never started and could not be stopped.
        if (!muxerStarted) error("The H.264 encoder produced no video.")
        muxer.stop()
        muxerStarted = false
    }

    /**
     * Guarded by muxerStarted so repeated calls, including the one from close, stop the muxer
     * once.
     */
    fun stopMuxer() {
        if (!muxerStarted) return
        runCatching { muxer.stop() }
        muxerStarted = false
    }

    /**
     * Codec and muxer calls are each wrapped so a failure in one step does not skip the later
     * releases.
     */
    override fun close() {
        if (codecStarted) {
            runCatching { codec.stop() }
            codecStarted = false
        }
        runCatching { codec.release() }
        audioSource?.close()
        stopMuxer()
        runCatching { muxer.release() }
    }

    /**
     * Without end of stream it polls with no wait and returns at the first empty result; with end
     * of stream each poll waits 10 ms and it gives up after 1_000 empty polls in a row, about 10
     * s.
     */
    private suspend fun drainOutput(endOfStream: Boolean) {
        var emptyRetries = 0
        while (true) {
            coroutineContext.ensureActive()
            when (
                val index = codec.dequeueOutputBuffer(
                    bufferInfo,
                    if (endOfStream) 10_000L else 0L
                )
            ) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!endOfStream) return
                    emptyRetries++
                    if (emptyRetries > 1_000) {
                        error(
                            "The H.264 encoder did not finish within its bounded drain timeout."
                        )
                    }
                }

                // All tracks must exist before the muxer starts, so the audio track is added here
                // alongside the video one.
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (muxerStarted) error("H.264 encoder changed format twice.")
                    videoTrack = muxer.addTrack(codec.outputFormat)
                    audioTrack = audioSource?.let { muxer.addTrack(it.format) } ?: -1
                    muxer.start()
                    muxerStarted = true
                    emptyRetries = 0
                }

                else -> {
                    // Other negative codes, such as output-buffers-changed, are skipped.
                    if (index < 0) continue
                    val encoded = codec.getOutputBuffer(index)
                        ?: error("H.264 encoder output buffer is unavailable.")
                    // Codec config data is not written as a sample; it reaches the muxer through
                    // the output format added above.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        bufferInfo.size = 0
                    }
                    if (bufferInfo.size > 0) {
                        if (!muxerStarted || videoTrack < 0) {
                            error("H.264 output arrived before muxer format.")
                        }
                        // Limits the buffer to the valid encoded bytes before writing.
                        encoded.position(bufferInfo.offset)
                        encoded.limit(bufferInfo.offset + bufferInfo.size)
                        muxer.writeSampleData(videoTrack, encoded, bufferInfo)
                    }
                    val done = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    // Released before the end-of-stream check so the last buffer is also returned
                    // to the codec.
                    codec.releaseOutputBuffer(index, false)
                    if (done) return
                    emptyRetries = 0
                }
            }
        }
    }

    companion object {
        /**
         * Tries each candidate encoder in listed order and returns the first one that configures
         * and starts, with its color format; a creation or start failure is kept as the cause of
         * the final exception.
         */
        fun createCodec(
            width: Int,
            height: Int,
            frameRate: Int,
            bitrate: Int
        ): Pair<MediaCodec, Int> {
            var last: Throwable? = null
            listSupportedEncoders(width, height).forEach { info ->
                val codec = try {
                    MediaCodec.createByCodecName(info.codecName)
                } catch (throwable: Throwable) {
                    last = throwable
                    return@forEach
                }
                try {
                    val format = MediaFormat.createVideoFormat(
                        MediaFormat.MIMETYPE_VIDEO_AVC,
                        width,
                        height
                    ).apply {
                        setInteger(MediaFormat.KEY_COLOR_FORMAT, info.colorFormat)
                        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                        setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                        // A key frame every 2 seconds.
                        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                        // One packed 4:2:0 frame, e.g. 1920×1080 gives 3_110_400 bytes.
                        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height * 3 / 2)
                        setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC)
                        setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED)
                    }
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    codec.start()
                    return Pair(codec, info.colorFormat)
                } catch (throwable: Throwable) {
                    last = throwable
                    // A codec that failed to configure or start is released before the next
                    // candidate is tried.
                    runCatching { codec.release() }
                }
            }
            throw IllegalStateException(
                "This phone's H.264 encoder would not start for a $width×$height video.",
                last
            )
        }
    }
}
