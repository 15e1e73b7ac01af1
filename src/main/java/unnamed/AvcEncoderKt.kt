/*
 * Finds AVC (video/avc) encoders that accept a given frame size and one of three YUV 4:2:0 color
 * formats, and converts ARGB bitmaps into encoder input. listSupportedEncoders filters the regular
 * codec list to AVC encoders and pairs each with the first format it supports. bitmapToYuvBuffer
 * fills a flat ByteBuffer in planar or semi-planar layout, while bitmapToFlexibleImage writes
 * through an Image's planes with writeSample. Both converters take a caller-owned pixels array
 * that can be reused across frames, and they report and return early instead of throwing when an
 * input is too small.
 */
package unnamed

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import java.nio.ByteBuffer

/**
 * True for an encoder listing any MIME type that contains video/avc, ignoring case.
 */
private fun MediaCodecInfo.isAvcEncoder(): Boolean {
    return isEncoder && supportedTypes.any { type ->
        type.contains("video/avc", ignoreCase = true)
    }
}

internal fun listSupportedEncoders(width: Int, height: Int): List<CodecCandidate> {
    // The order sets preference: flexible, then planar, then semi-planar. findAvcEncoder keeps the
    // first of these that the codec lists.
    val colorFormats = intArrayOf(
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
    )
    return MediaCodecList(MediaCodecList.REGULAR_CODECS)
        .codecInfos
        .asSequence()
        .filter { it.isAvcEncoder() }
        .mapNotNull { info -> info.findAvcEncoder(colorFormats, width, height) }
        .toList()
}

private fun MediaCodecInfo.findAvcEncoder(
    colorFormats: IntArray,
    width: Int,
    height: Int,
): CodecCandidate? {
    // A codec whose capability query throws is skipped rather than failing the whole listing.
    val capabilities = runCatching { getCapabilitiesForType("video/avc") }.getOrNull() ?: return null
    val videoCapabilities = capabilities.videoCapabilities
    // With no video capabilities the size check is skipped. If isSizeSupported throws, the default
    // of true rejects the codec.
    if (videoCapabilities != null && runCatching {
            !videoCapabilities.isSizeSupported(width, height)
        }.getOrDefault(true)
    ) {
        return null
    }
    val colorFormat = colorFormats.firstOrNull { it in capabilities.colorFormats } ?: return null
    return CodecCandidate(codecName = name, colorFormat = colorFormat)
}

/**
 * Writes one frame into dst and returns its byte count, or 0 when dst or pixels is too small.
 * stride and vStride are the padded row width and row count; the writes assume they are at least
 * the bitmap's width and height.
 */
internal fun bitmapToYuvBuffer(
    bitmap: Bitmap,
    dst: ByteBuffer,
    colorFormat: Int,
    pixels: IntArray,
    stride: Int,
    vStride: Int,
): Int {
    val width = bitmap.width
    val height = bitmap.height
    val ySize = stride * vStride
    val isSemiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    // Semi-planar chroma rows hold interleaved U and V, so they are a full stride wide; planar U
    // and V rows are each half a stride.
    val uvRowStride = if (isSemiPlanar) stride else stride / 2
    val vOffset = vStride / 2
    // Worked example: with stride 640 and vStride 480, ySize is 307200 and chroma is 640*240 or
    // 320*2*240, both 153600, giving a total of 460800 in either layout.
    val totalSize = ySize + when {
        isSemiPlanar -> stride * vOffset
        else -> uvRowStride * 2 * vOffset
    }
    if (dst.capacity() < totalSize) {
        ErrorReporter.report("H.264 encoder input buffer is smaller than one YUV420 frame.")
        return 0
    }
    if (pixels.size < width * height) {
        ErrorReporter.report("Reusable encoder pixel buffer is too small.")
        return 0
    }

    // Pixels are packed with the bitmap's width as the row length, so pixel (x, y) sits at
    // y*width+x.
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    // clear resets position and limit; every write below uses an absolute index, so the position
    // does not move.
    dst.clear()

    val uBase = ySize
    // The planar V plane starts after the whole U plane; for the 640x480 example that is
    // 307200+320*240 = 384000.
    val vBase = ySize + uvRowStride * vOffset
    for (y in 0 until height) {
        val yRow = y * stride
        val uvRow = (y / 2) * uvRowStride
        for (x in 0 until width) {
            val pixel = pixels[y * width + x]
            val r = (pixel ushr 16) and 0xFF
            val g = (pixel ushr 8) and 0xFF
            val b = pixel and 0xFF

            // This is fixed-point arithmetic with coefficients scaled by 256: +128 rounds before
            // the shift and coerceIn clamps the result. For example, white (255,255,255) gives
            // (56100+128) shr 8 = 219, plus 16 = 235.
            val yValue = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255)
            dst.put(yRow + x, yValue.toByte())

            // Chroma is taken only from the top-left pixel of each 2x2 block, with no averaging.
            if ((x and 1) == 0 && (y and 1) == 0) {
                val uValue = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255)
                val vValue = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255)
                if (isSemiPlanar) {
                    // x is even here, so each U,V pair sits at x and x+1 and pairs never overlap.
                    dst.put(uBase + uvRow + x, uValue.toByte())
                    dst.put(uBase + uvRow + x + 1, vValue.toByte())
                } else {
                    dst.put(uBase + uvRow + x / 2, uValue.toByte())
                    dst.put(vBase + uvRow + x / 2, vValue.toByte())
                }
            }
        }
    }
    // Setting position 0 and limit totalSize exposes exactly one frame to the reader.
    dst.position(0)
    dst.limit(totalSize)
    return totalSize
}

/**
 * Unlike bitmapToYuvBuffer, this returns nothing and leaves the byte layout to each plane's
 * rowStride and pixelStride, so one loop serves planar and interleaved images alike.
 */
internal fun bitmapToFlexibleImage(
    bitmap: Bitmap,
    image: Image,
    pixels: IntArray,
) {
    val width = bitmap.width
    val height = bitmap.height
    if (image.width < width || image.height < height) {
        ErrorReporter.report("Unexpected flexible YUV image size.")
        return
    }
    if (pixels.size < width * height) {
        ErrorReporter.report("Reusable encoder pixel buffer is too small.")
        return
    }
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val planes = image.planes
    if (planes.size < 3) {
        ErrorReporter.report("Flexible YUV encoder did not expose three planes.")
        return
    }
    for (y in 0 until height) {
        for (x in 0 until width) {
            val pixel = pixels[y * width + x]
            val r = (pixel ushr 16) and 0xFF
            val g = (pixel ushr 8) and 0xFF
            val b = pixel and 0xFF

            val yValue = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255)
            planes[0].writeSample(x, y, yValue)

            if ((x and 1) == 0 && (y and 1) == 0) {
                val uValue = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255)
                val vValue = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255)
                // The U and V planes are half resolution in both directions, hence x/2 and y/2.
                planes[1].writeSample(x / 2, y / 2, uValue)
                planes[2].writeSample(x / 2, y / 2, vValue)
            }
        }
    }
}

/**
 * Addresses the sample from the buffer's current position using the row and pixel strides. The
 * absolute put leaves the position unchanged, and an index at or past the limit is silently
 * dropped.
 */
internal fun Image.Plane.writeSample(x: Int, y: Int, value: Int) {
    val index = y * rowStride + x * pixelStride + buffer.position()
    if (index < buffer.limit()) {
        buffer.put(index, value.toByte())
    }
}
