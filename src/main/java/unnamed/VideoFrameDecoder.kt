package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Decodes the frames of a file's video track in presentation order and
 * converts each one into an ARGB pixel array of a fixed output size.
 *
 * Colour. Decoders hand back either planar YUV or semi-planar YUV with U
 * and V interleaved; [Plane] reads both. For 10-bit P010 frames only the
 * high byte of each little-endian sample is read. The YUV to RGB matrix
 * follows the colour standard and range that the decoder reports.
 *
 * Orientation. The given rotation is applied while converting, so the
 * pixels come out upright.
 *
 * The whole crop area is sampled down (or up) to the requested output
 * size, so a large source costs the same memory as a small one.
 */
internal class VideoFrameDecoder(
    context: Context,
    input: Uri,
    rotationDegrees: Int,
    private val outWidth: Int,
    private val outHeight: Int,
) : AutoCloseable {

    /**
     * Brings any angle into 0..359, so -90 becomes 270 and 450 becomes 90.
     */
    private val rotationDegrees = ((rotationDegrees % 360) + 360) % 360

    private val extractor = MediaExtractor()
    private val codec: MediaCodec

    /** Used only to choose BT.601 for small sources and BT.709 for HD ones
     *  when the output format does not report its colour standard. */
    private val frameHeight: Int

    private var outputFormat: MediaFormat? = null

    private var inputEnded = false
    private var outputEnded = false

    /** Whether the codec was started and still has to be stopped in [close]. */
    private var codecStarted = false

    /** Reused for every output buffer that is dequeued. */
    private val info = MediaCodec.BufferInfo()

    /** Reused across every frame this decoder produces. */
    val pixels = IntArray(outWidth * outHeight)

    init {
        try {
            extractor.setDataSource(context, input, null)

            // The first track whose MIME type starts with "video/" is used. A missing MIME type
            // counts as empty, so that track is skipped.
            val videoTrack = (0 until extractor.trackCount).firstOrNull { index ->
                (extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME) ?: "")
                    .startsWith("video/")
            } ?: throw IllegalStateException("This file has no video track.")

            extractor.selectTrack(videoTrack)

            // Each call reads a new copy of the video track's format.
            val freshFormat = { extractor.getTrackFormat(videoTrack) }

            val format = freshFormat()
            val mime = format.getString(MediaFormat.KEY_MIME) ?: ""
            // A missing or unreadable height gives 0, which makes colorMatrix fall back on BT.601.
            frameHeight = runCatching { format.getInteger(MediaFormat.KEY_HEIGHT) }.getOrDefault(0)

            codec = createDecoder(mime, freshFormat)

            // Set only after createDecoder has started the codec, so close calls stop only on a
            // running codec.
            codecStarted = true
        } catch (error: Throwable) {
            // The codec is created last, so only the extractor can need
            // releasing here.
            runCatching { extractor.release() }
            throw error
        }
    }

    /**
     * Picks the YUV to RGB matrix from the output format's colour standard
     * and range, falling back on the frame height when no standard is given.
     */
    fun colorMatrix(): YuvToRgbMatrix {
        // Before the first INFO_OUTPUT_FORMAT_CHANGED, the codec is asked directly. If that
        // throws, the format is null and the matrix is BT.601 limited or BT.709 limited, picked by
        // frameHeight.
        val format = outputFormat ?: runCatching { codec.outputFormat }.getOrNull()

        val standard = format?.getFormatInt(MediaFormat.KEY_COLOR_STANDARD, 0) ?: 0
        val full = format != null &&
            format.getFormatInt(MediaFormat.KEY_COLOR_RANGE, 0) == MediaFormat.COLOR_RANGE_FULL

        val hd = when (standard) {
            MediaFormat.COLOR_STANDARD_BT709 -> true
            MediaFormat.COLOR_STANDARD_BT601_NTSC,
            MediaFormat.COLOR_STANDARD_BT601_PAL -> false
            // BT.2020 returns here and skips the height fallback below.
            MediaFormat.COLOR_STANDARD_BT2020 -> return if (full) BT2020_FULL else BT2020_LIMITED
            else -> frameHeight >= 720
        }

        return when {
            hd && full -> BT709_FULL
            hd -> BT709_LIMITED
            full -> BT601_FULL
            else -> BT601_LIMITED
        }
    }

    /**
     * Copies [frame] into [target], which must be [outWidth] x [outHeight].
     */
    fun renderFrame(frame: DecodedFrame, target: Bitmap) {
        // Decoders that hand back no Image are read from the raw output
        // buffer instead.
        runCatching { codec.getOutputImage(frame.index) }.getOrNull()?.use { image -> convertImage(image) }
            ?: convertOutputBuffer(frame)

        target.setPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight)
    }

    override fun close() {
        // `stop` is only legal after `start`, so it only runs when the codec
        // was started. `release` runs either way.
        if (codecStarted) {
            runCatching { codec.stop() }
            codecStarted = false
        }
        runCatching { codec.release() }
        runCatching { extractor.release() }
    }

    /**
     * Queues up to four encoded samples into the decoder, or the end of the
     * stream once the container runs out. Returns whether a buffer was
     * queued, which is how the caller learns not to count the poll as idle.
     */
    private fun feedInput(): Boolean {
        if (inputEnded) return false

        var queued = false
        // `repeat` is inline, so the returns inside it leave feedInput itself.
        repeat(4) {
            val index = codec.dequeueInputBuffer(0)
            // No free input buffer at the moment. The samples queued so far still count.
            if (index < 0) return queued

            val buffer = codec.getInputBuffer(index) ?: return queued
            val size = extractor.readSampleData(buffer, 0)
            queued = true

            // A negative size means the container has no samples left. The end-of-stream flag is
            // queued on an empty buffer, and no further input is sent.
            if (size < 0) {
                codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                inputEnded = true
                return true
            }

            codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
            extractor.advance()
        }
        return queued
    }

    /**
     * Wait for the next decoded frame, in presentation order.
     *
     * Each poll waits up to 10ms. Only polls that neither queue input nor
     * produce output count towards the stall limit. Returns null once the
     * stream is exhausted.
     */
    suspend fun nextFrame(): DecodedFrame? {
        var idlePolls = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            if (outputEnded) return null

            val fedInput = feedInput()

            // Waits up to 10 000 microseconds (10ms) for output.
            val index = codec.dequeueOutputBuffer(info, 10_000)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    outputFormat = codec.outputFormat
                    idlePolls = 0
                }

                index < 0 -> {
                    // Nothing to hand over yet.
                    idlePolls = if (fedInput) 0 else idlePolls + 1
                    // With every poll timing out, 1 000 idle polls take about 10 seconds.
                    if (idlePolls >= 1_000) {
                        error("The video decoder stopped responding partway through.")
                        return null
                    }
                }

                else -> {
                    idlePolls = 0

                    // The end-of-stream flag may arrive on a buffer that also holds a frame. That
                    // frame is still returned, and the next call returns null.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        outputEnded = true
                    }

                    // Empty buffers are handed straight back.
                    if (info.size <= 0) {
                        codec.releaseOutputBuffer(index, false)
                        if (outputEnded) return null
                        continue
                    }

                    // Ownership of the buffer travels with the returned value;
                    // it goes back to the codec through [releaseFrame].
                    return DecodedFrame(
                        index = index,
                        presentationTimeUs = info.presentationTimeUs,
                        offset = info.offset,
                        size = info.size,
                    )
                }
            }
        }
    }

    /** Returns a buffer obtained from [nextFrame]. Must be called exactly once per frame. */
    fun releaseFrame(frame: DecodedFrame) {
        codec.releaseOutputBuffer(frame.index, false)
    }

    /**
     * Creates and starts a decoder for [mime].
     *
     * The platform's own pick is tried first, then every decoder that
     * declares the type. The last failure is reported if none of them starts.
     */
    private fun createDecoder(mime: String, freshFormat: () -> MediaFormat): MediaCodec {
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)

        // Keeps insertion order and drops duplicates, so the platform's pick is tried first and
        // only once.
        val candidates = LinkedHashSet<String>()
        // What the platform itself recommends comes first.
        runCatching { list.findDecoderForFormat(freshFormat()) }.getOrNull()?.let(candidates::add)
        list.codecInfos
            .filter { !it.isEncoder }
            .filter { info -> info.supportedTypes.any { it.equals(mime, true) } }
            .forEach { candidates.add(it.name) }

        var lastError: Throwable? = null

        for (name in candidates) {
            // Two attempts per codec: first asking for the flexible YUV 420
            // output format, then with the track's format unchanged.
            for (preferPlanar in booleanArrayOf(true, false)) {
                val codec = runCatching { MediaCodec.createByCodecName(name) }
                    .onFailure { lastError = it }
                    .getOrNull() ?: break

                try {
                    // Each attempt gets a new format, so the colour format set in the first
                    // attempt does not carry into the second.
                    codec.configure(freshFormat().apply {
                        if (preferPlanar) {
                            setInteger(
                                MediaFormat.KEY_COLOR_FORMAT,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                            )
                        }
                    }, null, null, 0)
                    codec.start()
                    return codec
                } catch (error: Throwable) {
                    lastError = error
                    // A codec that failed to configure or start is released before the next
                    // attempt.
                    runCatching { codec.release() }
                }
            }
        }

        // The last failure goes along as the cause.
        throw IllegalStateException(
            "This phone has no decoder that can read this video. Converting it to MP4 first usually helps.",
            lastError,
        )
    }

    /**
     * Reads a frame from the codec's raw output buffer, using the layout that
     * the output format describes.
     */
    private fun convertOutputBuffer(frame: DecodedFrame) {
        val format = outputFormat ?: codec.outputFormat
        val buffer = codec.getOutputBuffer(frame.index)
        if (buffer == null) {
            error("The video decoder's output buffer is unavailable.")
            return
        }

        val width = format.getFormatInt(MediaFormat.KEY_WIDTH, 0)
        val height = format.getFormatInt(MediaFormat.KEY_HEIGHT, 0)
        if (width <= 0 || height <= 0) {
            error("The video decoder did not report its frame size.")
            return
        }

        // Rows and planes may be padded beyond the visible size.
        val stride = format.getFormatInt(MediaFormat.KEY_STRIDE, width).coerceAtLeast(width)
        val sliceHeight = format.getFormatInt(MediaFormat.KEY_SLICE_HEIGHT, height).coerceAtLeast(height)
        val cropLeft = format.getFormatInt("crop-left", 0)
        val cropTop = format.getFormatInt("crop-top", 0)
        // The crop edges are inclusive. The defaults cover the whole frame, so the width is 1919 -
        // 0 + 1 = 1920.
        val cropRight = format.getFormatInt("crop-right", width - 1)
        val cropBottom = format.getFormatInt("crop-bottom", height - 1)
        val lumaBase = frame.offset
        // Example: with stride 1920 and sliceHeight 1088, chroma starts 2 088 960 bytes after the
        // luma base.
        val chromaBase = stride * sliceHeight + lumaBase

        val (u, v) = when (format.getFormatInt(MediaFormat.KEY_COLOR_FORMAT, -1)) {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar -> {
                // Planar: a quarter-size U plane followed by a quarter-size V plane.
                val chromaStride = stride / 2
                // The V plane follows a U plane of sliceHeight / 2 rows. With a slice height of
                // 1088 and a stride of 1920, V starts 544 * 960 = 522 240 bytes after U.
                Plane(buffer, chromaBase, chromaStride, 1) to
                    Plane(buffer, chromaBase + sliceHeight / 2 * chromaStride, chromaStride, 1)
            }

            // Semi-planar: U and V interleaved in one plane. 2141391876 is a
            // vendor format with the same layout.
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
            2141391876 -> Plane(buffer, chromaBase, stride, 2) to Plane(buffer, chromaBase + 1, stride, 2)

            else -> {
                error("This phone's video decoder hands back frames in a layout Clipvale can't read.")
                return
            }
        }

        convertToPixels(
            Plane(buffer, lumaBase, stride, 1),
            u,
            v,
            0,
            cropLeft,
            cropTop,
            (cropRight - cropLeft + 1).coerceIn(1, width),
            (cropBottom - cropTop + 1).coerceIn(1, height),
        )
    }

    /** Reads a frame from the three planes of a decoder [Image]. */
    private fun convertImage(image: Image) {
        val planes = image.planes
        if (planes.size < 3) {
            error("The video decoder returned a frame without colour planes.")
            return
        }

        // A crop rectangle that is empty or reaches past the image is ignored.
        val crop = image.cropRect
            .takeUnless { it.isEmpty || it.right > image.width || it.bottom > image.height }
            ?: Rect(0, 0, image.width, image.height)
        // P010 stores each sample in two little-endian bytes. An offset of 1 reads the high byte.
        val highByte = if (image.format == ImageFormat.YCBCR_P010) 1 else 0

        convertToPixels(
            Plane(planes[0].buffer, planes[0].buffer.position(), planes[0].rowStride, planes[0].pixelStride),
            Plane(planes[1].buffer, planes[1].buffer.position(), planes[1].rowStride, planes[1].pixelStride),
            Plane(planes[2].buffer, planes[2].buffer.position(), planes[2].rowStride, planes[2].pixelStride),
            highByte,
            crop.left,
            crop.top,
            crop.width(),
            crop.height(),
        )
    }

    /**
     * Samples the crop area of a YUV frame into [pixels], turning it by the
     * rotation and converting each sample to ARGB.
     */
    private fun convertToPixels(
        y: Plane,
        u: Plane,
        v: Plane,
        highByte: Int,
        cropLeft: Int,
        cropTop: Int,
        cropWidth: Int,
        cropHeight: Int,
    ) {
        val sideways = rotationDegrees == 90 || rotationDegrees == 270
        // For quarter turns, output columns walk the source rows, so the source width and height
        // swap.
        val sourceWidth = if (sideways) cropHeight else cropWidth
        val sourceHeight = if (sideways) cropWidth else cropHeight

        // Source column and row sampled for each output column and row,
        // taken at the centre of each output pixel.
        val columns = IntArray(outWidth)
        for (column in 0 until outWidth) {
            // Sampling at pixel centres: shrinking a 10-wide source to 4 columns gives (1, 3, 6,
            // 8). The Long maths avoids overflow for large sizes.
            columns[column] = ((column * 2L + 1L) * sourceWidth / (outWidth * 2L)).toInt()
                .coerceIn(0, sourceWidth - 1)
        }
        val rows = IntArray(outHeight)
        for (row in 0 until outHeight) {
            rows[row] = ((row * 2L + 1L) * sourceHeight / (outHeight * 2L)).toInt()
                .coerceIn(0, sourceHeight - 1)
        }

        // When shrinking by at least half, luma is averaged over 2x2 samples.
        val average = maxOf(sourceWidth.toFloat() / outWidth, sourceHeight.toFloat() / outHeight) >= 2.0f

        val matrix = colorMatrix()
        for (row in 0 until outHeight) {
            val sourceRow = rows[row]
            val rowStart = row * outWidth
            for (column in 0 until outWidth) {
                var sourceX = columns[column]
                val sourceY: Int
                when (rotationDegrees) {
                    // The source's top-left pixel lands at the output's top-right, which is a
                    // clockwise quarter turn.
                    90 -> {
                        sourceY = cropHeight - 1 - sourceX
                        sourceX = sourceRow
                    }

                    180 -> {
                        sourceX = cropWidth - 1 - sourceX
                        sourceY = cropHeight - 1 - sourceRow
                    }

                    // The source's top-right pixel lands at the output's top-left, which is a
                    // counter-clockwise quarter turn.
                    270 -> {
                        sourceY = sourceX
                        sourceX = cropWidth - 1 - sourceRow
                    }

                    else -> sourceY = sourceRow
                }

                val pixelX = cropLeft + sourceX
                val pixelY = cropTop + sourceY
                var luma = y.sample(pixelX, pixelY, highByte)
                if (average) {
                    // Neighbours are clamped to the crop edge, so the last row and column average
                    // with themselves.
                    val nextX = cropLeft + minOf(sourceX + 1, cropWidth - 1)
                    val nextY = cropTop + minOf(sourceY + 1, cropHeight - 1)
                    // Adding 2 rounds the sum of four samples before dividing by 4.
                    luma = (luma + y.sample(nextX, pixelY, highByte) + y.sample(pixelX, nextY, highByte) +
                        y.sample(nextX, nextY, highByte) + 2) shr 2
                }

                // Chroma is subsampled by two in both directions.
                val chromaX = pixelX shr 1
                // Uses absolute coordinates, so an odd crop origin rounds down to its chroma pair.
                val chromaY = pixelY shr 1
                val cb = u.sample(chromaX, chromaY, highByte) - 128
                val cr = v.sample(chromaX, chromaY, highByte) - 128

                // Example for limited range: Y 235 gives (235 - 16) * 298 = 65 262. With no
                // chroma, (65 262 + 128) shr 8 = 255, and Y 16 gives 0.
                val scaledLuma = (luma - matrix.yOffset) * matrix.yScale
                val red = ((scaledLuma + matrix.redV * cr + 128) shr 8).coerceIn(0, 255)
                val green = ((scaledLuma - matrix.greenU * cb - matrix.greenV * cr + 128) shr 8).coerceIn(0, 255)
                val blue = ((scaledLuma + matrix.blueU * cb + 128) shr 8).coerceIn(0, 255)
                // Packed as ARGB with full alpha.
                pixels[rowStart + column] = blue or (green shl 8) or (red shl 16) or 0xFF000000.toInt()
            }
        }
    }

    /**
     * A decoded frame, still owned by the codec. Hold this, give the buffer
     * back via [releaseFrame] exactly once, or the codec stops producing.
     */
    internal class DecodedFrame(
        val index: Int,
        val presentationTimeUs: Long,
        val offset: Int,
        val size: Int,
    )

    /**
     * One plane, both pixel layouts.
     *
     * `pixelStride` is 2 for the alternating U/V of semi-planar formats and
     * 1 for genuinely planar ones, so one walker reads either without
     * assuming which it has been handed. 10-bit samples arrive as
     * little-endian shorts with the value in the top bits, so reading the
     * high byte alone gives the 8-bit value the colour maths works in.
     */
    internal class Plane(val buffer: ByteBuffer, val base: Int, val rowStride: Int, val pixelStride: Int) {
        /** Indices are clamped to the buffer, so a wrong layout reads edge
         *  bytes instead of throwing. */
        private val maxIndex = maxOf(buffer.limit() - 1, 0)

        fun sample(column: Int, row: Int, highByte: Int): Int {
            // Example: in a semi-planar plane with rowStride 1920 and pixelStride 2, column 10 of
            // row 3 is at base + 5760 + 20.
            val index = (base + row * rowStride + column * pixelStride + highByte)
                .coerceIn(0, maxIndex)
            return buffer.get(index).toInt() and 0xFF
        }
    }

    /**
     * Fixed-point YUV to RGB maths, all values scaled by 256 so they stay
     * in integers.
     *
     * Limited ("studio") range squeezes Y into 16..235 instead of using the
     * full scale, so the offset and scale are undone before the matrix is
     * applied.
     */
    class YuvToRgbMatrix(
        val yScale: Int,
        val yOffset: Int,
        val redV: Int,
        val greenU: Int,
        val greenV: Int,
        val blueU: Int,
    )

    /**
     * A missing key, or a value that is not an integer, gives the default.
     */
    private fun MediaFormat.getFormatInt(key: String, default: Int): Int =
        if (containsKey(key)) runCatching { getInteger(key) }.getOrDefault(default) else default

    private companion object {
        // BT.601 limited range: the default for everything below HD.
        val BT601_LIMITED = YuvToRgbMatrix(298, 16, 409, 100, 208, 516)

        // BT.709 limited range: HD and above.
        val BT709_LIMITED = YuvToRgbMatrix(298, 16, 459, 55, 136, 541)

        // BT.2020 limited range.
        val BT2020_LIMITED = YuvToRgbMatrix(298, 16, 430, 48, 167, 548)

        // Full ("PC") range: no luma offset and a unit luma scale.
        val BT601_FULL = YuvToRgbMatrix(256, 0, 359, 88, 183, 454)
        val BT2020_FULL = YuvToRgbMatrix(256, 0, 377, 42, 146, 482)
        val BT709_FULL = YuvToRgbMatrix(256, 0, 403, 48, 120, 475)
    }
}
