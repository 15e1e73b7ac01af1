package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The members of MotionVideoInterpolator that export() and the slow-motion screen call: reading
// the source, planning the output, and the block-matching motion estimation and interpolation.

/** Side of a motion block in full-size pixels. */
private const val MOTION_BLOCK = 16

/** Motion is searched on a luma copy whose long edge is at most this many pixels. */
private const val ANALYSIS_EDGE = 640

/** How far a block is searched for, in full-size pixels, in each direction. */
private const val SEARCH_RADIUS = 32

/** A best match whose mean luma difference stays above this is no match: the block is blended in place. */
private const val UNRELIABLE_MEAN_DIFFERENCE = 40

/** H.264 output never exceeds 1920×1080 (long × short edge), nor what the phone's encoders report. */
private const val MAX_LONG_EDGE = 1920
private const val MAX_SHORT_EDGE = 1080

/** The output bitrate is this many bits per pixel per frame, within [MIN_BITRATE]..[MAX_BITRATE]. */
private const val BITS_PER_PIXEL = 0.15
private const val MIN_BITRATE = 1_000_000
private const val MAX_BITRATE = 40_000_000

/** Reads [uri]'s timing on the IO dispatcher; an unreadable file comes back as a failed Result. */
suspend fun MotionVideoInterpolator.inspect(context: Context, uri: Uri): Result<InspectedVideo> =
    withContext(Dispatchers.IO) {
        try {
            Result.success(readVideoInfo(context, uri))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

/**
 * Duration, size, rotation and frame rate of [uri]'s first video track, and whether it carries
 * audio (AAC or other). The container's track formats come first; the metadata retriever fills
 * in what they leave out.
 */
internal fun MotionVideoInterpolator.readVideoInfo(context: Context, uri: Uri): InspectedVideo {
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(context, uri, null)
        var video: MediaFormat? = null
        var audioMime: String? = null
        for (track in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
            if (video == null && mime.startsWith("video/")) video = format
            if (mime.startsWith("audio/") && audioMime != MediaFormat.MIMETYPE_AUDIO_AAC) audioMime = mime
        }
        val format = video ?: error("This file has no video track.")
        val retriever = MediaMetadataRetriever()
        try {
            runCatching { retriever.setDataSource(context, uri) }
            fun meta(key: Int): Long? = runCatching { retriever.extractMetadata(key) }.getOrNull()?.toLongOrNull()

            val durationUs = format.longOrNull(MediaFormat.KEY_DURATION)
                ?: meta(MediaMetadataRetriever.METADATA_KEY_DURATION)?.times(1000L)
                ?: 0L
            val width = format.intOrNull(MediaFormat.KEY_WIDTH)
                ?: meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
            val height = format.intOrNull(MediaFormat.KEY_HEIGHT)
                ?: meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            val rotation = format.intOrNull(MediaFormat.KEY_ROTATION)
                ?: meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
            if (durationUs <= 0L) error("This video's duration could not be read.")
            if (width <= 0 || height <= 0) error("This video's frame size could not be read.")

            // A frame rate missing from the track is worked out from the frame count, else 30.
            val frameCount = if (Build.VERSION.SDK_INT >= 28) meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT) else null
            val frameRate = format.frameRateOrNull()?.takeIf { it > 0f }
                ?: frameCount?.takeIf { it > 0L }?.let { (it * 1_000_000.0 / durationUs).toFloat() }
                ?: 30f

            return InspectedVideo(
                durationUs = durationUs,
                width = width,
                height = height,
                rotationDegrees = ((rotation % 360) + 360) % 360,
                frameRate = frameRate,
                videoMime = format.getString(MediaFormat.KEY_MIME).orEmpty(),
                hasAudio = audioMime != null,
                hasAacAudio = audioMime == MediaFormat.MIMETYPE_AUDIO_AAC,
            )
        } finally {
            runCatching { retriever.release() }
        }
    } finally {
        runCatching { extractor.release() }
    }
}

/**
 * The output of one export: the upright source size scaled down to fit the encoder (never up),
 * in even numbers; duration × factor × fps frames; a bitrate by pixel rate; the AAC track kept
 * when the source has one. Fails when the settings can't be met.
 */
internal fun MotionVideoInterpolator.planExportFor(
    info: InspectedVideo,
    settings: ExportSettings,
    outputFile: File,
): ExportPlan {
    require(settings.fps > 0) { "The output frame rate must be above zero." }
    require(settings.slowMotionFactor >= 1) { "The slow-motion factor must be at least 1." }
    require(info.durationUs > 0L) { "This video has no duration." }
    val sourceWidth = info.displayWidth
    val sourceHeight = info.displayHeight
    require(sourceWidth > 0 && sourceHeight > 0) { "This video has no frame size." }

    val (maxLong, maxShort) = avcEncoderLimits()
    val longEdge = maxOf(sourceWidth, sourceHeight)
    val shortEdge = minOf(sourceWidth, sourceHeight)
    val scale = minOf(1.0, maxLong.toDouble() / longEdge, maxShort.toDouble() / shortEdge)
    val width = ((sourceWidth * scale).roundToInt() / 2 * 2).coerceAtLeast(2)
    val height = ((sourceHeight * scale).roundToInt() / 2 * 2).coerceAtLeast(2)

    // E.g. 2.5 s at factor 4 and 30 fps gives 300 frames; a fraction of a frame counts as one.
    val frames = ceil(info.durationUs.toDouble() * settings.slowMotionFactor * settings.fps / 1_000_000.0)
    require(frames <= Int.MAX_VALUE) { "This clip would need too many frames." }
    val frameCount = frames.toInt().coerceAtLeast(1)

    val bitrate = (width.toDouble() * height * settings.fps * BITS_PER_PIXEL)
        .toLong().coerceIn(MIN_BITRATE.toLong(), MAX_BITRATE.toLong()).toInt()

    return ExportPlan(
        width = width,
        height = height,
        frameCount = frameCount,
        bitrate = bitrate,
        preserveAacAudio = info.hasAacAudio,
    )
}

/** Time left at the pace so far, e.g. 25 of 100 frames in 10 s leaves 30 s; null before the first frame. */
internal fun MotionVideoInterpolator.estimateRemainingFor(done: Int, total: Int, elapsedMs: Long): Long? =
    if (done <= 0) null else elapsedMs * (total - done).coerceAtLeast(0) / done

/**
 * Block matching from [previous] to [next]: each [MOTION_BLOCK]-pixel block of [previous] is
 * searched for in [next] by the sum of absolute luma differences on a downscaled copy. A small
 * cost per pixel of movement makes flat blocks keep the shortest vector; a block whose best match
 * is still poor (an occlusion, a cut) keeps no motion and is blended in place.
 */
internal fun MotionVideoInterpolator.estimateMotion(previous: Bitmap, next: Bitmap): MotionField {
    val width = previous.width
    val height = previous.height
    require(next.width == width && next.height == height) { "The two frames differ in size." }
    val scale = ceil(maxOf(width, height).toDouble() / ANALYSIS_EDGE).toInt().coerceAtLeast(1)
    val lumaWidth = (width / scale).coerceAtLeast(1)
    val lumaHeight = (height / scale).coerceAtLeast(1)
    val a = downscaledLuma(previous, scale, lumaWidth, lumaHeight)
    val b = downscaledLuma(next, scale, lumaWidth, lumaHeight)

    val columns = (width + MOTION_BLOCK - 1) / MOTION_BLOCK
    val rows = (height + MOTION_BLOCK - 1) / MOTION_BLOCK
    val dx = IntArray(columns * rows)
    val dy = IntArray(columns * rows)
    val radius = (SEARCH_RADIUS / scale).coerceAtLeast(2)

    for (row in 0 until rows) {
        val y0 = (row * MOTION_BLOCK / scale).coerceAtMost(lumaHeight - 1)
        val y1 = ((row + 1) * MOTION_BLOCK / scale).coerceIn(y0 + 1, lumaHeight)
        for (column in 0 until columns) {
            val x0 = (column * MOTION_BLOCK / scale).coerceAtMost(lumaWidth - 1)
            val x1 = ((column + 1) * MOTION_BLOCK / scale).coerceIn(x0 + 1, lumaWidth)
            val pixels = (x1 - x0) * (y1 - y0)
            val penalty = (pixels / 2).coerceAtLeast(1)

            var bestSad = blockSad(a, b, lumaWidth, x0, x1, y0, y1, 0, 0, Int.MAX_VALUE)
            var bestCost = bestSad
            var bestX = 0
            var bestY = 0
            for (offsetY in maxOf(-radius, -y0)..minOf(radius, lumaHeight - y1)) {
                for (offsetX in maxOf(-radius, -x0)..minOf(radius, lumaWidth - x1)) {
                    if (offsetX == 0 && offsetY == 0) continue
                    val movement = penalty * (abs(offsetX) + abs(offsetY))
                    if (movement >= bestCost) continue
                    val sad = blockSad(a, b, lumaWidth, x0, x1, y0, y1, offsetX, offsetY, bestCost - movement)
                    if (sad + movement < bestCost) {
                        bestCost = sad + movement
                        bestSad = sad
                        bestX = offsetX
                        bestY = offsetY
                    }
                }
            }
            val index = row * columns + column
            if (bestSad <= UNRELIABLE_MEAN_DIFFERENCE * pixels) {
                dx[index] = bestX * scale
                dy[index] = bestY * scale
            }
        }
    }
    return MotionField(MOTION_BLOCK, columns, rows, dx, dy)
}

/**
 * The frame at [position] (0 = previous, 1 = next) of the pair [buffer] was prepared with: each
 * pixel is taken from the previous frame back along its block's vector and from the next frame
 * forward along it, and the two are blended by their nearness. Drawn into [FrameBuffer.bitmap].
 */
internal fun MotionVideoInterpolator.interpolate(motion: MotionField, position: Float, buffer: FrameBuffer): Bitmap {
    val width = buffer.width
    val height = buffer.height
    val t = position.coerceIn(0f, 1f)
    val previous = buffer.previousPixels
    val next = buffer.nextPixels
    val out = buffer.outputPixels
    val nextWeight = (t * 256f).roundToInt()
    val previousWeight = 256 - nextWeight
    val blocks = motion.columns * motion.rows
    val backX = IntArray(blocks) { (-t * motion.dx[it]).roundToInt() }
    val backY = IntArray(blocks) { (-t * motion.dy[it]).roundToInt() }
    val aheadX = IntArray(blocks) { ((1f - t) * motion.dx[it]).roundToInt() }
    val aheadY = IntArray(blocks) { ((1f - t) * motion.dy[it]).roundToInt() }

    for (y in 0 until height) {
        val row = y * width
        for (x in 0 until width) {
            val block = motion.indexOf(x, y)
            val ax = (x + backX[block]).coerceIn(0, width - 1)
            val ay = (y + backY[block]).coerceIn(0, height - 1)
            val bx = (x + aheadX[block]).coerceIn(0, width - 1)
            val by = (y + aheadY[block]).coerceIn(0, height - 1)
            out[row + x] = blend(previous[ay * width + ax], next[by * width + bx], previousWeight, nextWeight)
        }
    }
    buffer.bitmap.setPixels(out, 0, width, 0, 0, width, height)
    return buffer.bitmap
}

private fun blend(first: Int, second: Int, firstWeight: Int, secondWeight: Int): Int {
    fun channel(shift: Int): Int =
        (((first ushr shift) and 0xFF) * firstWeight + ((second ushr shift) and 0xFF) * secondWeight + 128) shr 8
    return (channel(24) shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
}

/** Sum of absolute differences of a block of [a] and the block of [b] moved by the offset; stops once above [limit]. */
private fun blockSad(
    a: IntArray,
    b: IntArray,
    stride: Int,
    x0: Int,
    x1: Int,
    y0: Int,
    y1: Int,
    offsetX: Int,
    offsetY: Int,
    limit: Int,
): Int {
    var sum = 0
    for (y in y0 until y1) {
        val rowA = y * stride
        val rowB = (y + offsetY) * stride + offsetX
        for (x in x0 until x1) {
            sum += abs(a[rowA + x] - b[rowB + x])
        }
        if (sum >= limit) return sum
    }
    return sum
}

/** Luma (BT.601 weights) of [bitmap], averaged over [scale]×[scale] boxes. */
private fun downscaledLuma(bitmap: Bitmap, scale: Int, lumaWidth: Int, lumaHeight: Int): IntArray {
    val width = bitmap.width
    val pixels = IntArray(width * bitmap.height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.height)
    val luma = IntArray(lumaWidth * lumaHeight)
    val area = scale * scale
    for (ly in 0 until lumaHeight) {
        for (lx in 0 until lumaWidth) {
            var sum = 0
            for (y in ly * scale until ly * scale + scale) {
                for (x in lx * scale until lx * scale + scale) {
                    val color = pixels[y * width + x]
                    sum += (77 * ((color shr 16) and 0xFF) + 150 * ((color shr 8) and 0xFF) + 29 * (color and 0xFF)) shr 8
                }
            }
            luma[ly * lumaWidth + lx] = sum / area
        }
    }
    return luma
}

/** (long edge, short edge) of the largest frame both the phone's H.264 encoders and 1920×1080 allow. */
private fun avcEncoderLimits(): Pair<Int, Int> {
    val reported = runCatching {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { info -> info.isEncoder && info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) } }
            .mapNotNull { info -> runCatching { info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities }.getOrNull() }
            .map { caps -> maxOf(caps.supportedWidths.upper, caps.supportedHeights.upper) to minOf(caps.supportedWidths.upper, caps.supportedHeights.upper) }
            .maxByOrNull { it.first.toLong() * it.second }
    }.getOrNull()
    return if (reported == null) {
        MAX_LONG_EDGE to MAX_SHORT_EDGE
    } else {
        minOf(MAX_LONG_EDGE, reported.first) to minOf(MAX_SHORT_EDGE, reported.second)
    }
}

private fun MediaFormat.longOrNull(key: String): Long? =
    if (!containsKey(key)) null else runCatching { getLong(key) }.getOrNull() ?: intOrNull(key)?.toLong()

private fun MediaFormat.intOrNull(key: String): Int? =
    if (!containsKey(key)) null else runCatching { getInteger(key) }.getOrNull()

private fun MediaFormat.frameRateOrNull(): Float? {
    if (!containsKey(MediaFormat.KEY_FRAME_RATE)) return null
    return runCatching { getInteger(MediaFormat.KEY_FRAME_RATE).toFloat() }.getOrNull()
        ?: runCatching { getFloat(MediaFormat.KEY_FRAME_RATE) }.getOrNull()
}
