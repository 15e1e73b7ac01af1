package unnamed

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Utilities for loading and writing images within a per-image memory limit.
 */
object BitmapLoader {

    /**
     * Minimum memory limit of 16MB per image.
     */
    private const val INITIAL_MEMORY_LIMIT: Long = 16000000

    /**
     * Maximum memory limit of 100MB per image.
     */
    private const val MAXIMUM_MEMORY_LIMIT: Long = 100000000

    /**
     * Memory limit per image, derived from the device's total memory.
     */
    fun memoryLimit(
        context: Context
    ): Long {
        // Any failure while querying memory info yields 0, which selects the minimum limit below.
        val totalMemory = runCatching {
            val activityManager = context.getSystemService(
                Context.ACTIVITY_SERVICE
            ) as ActivityManager

            val info = ActivityManager.MemoryInfo()

            activityManager.getMemoryInfo(info)
            return@runCatching info.totalMem
        }.getOrDefault(0L)

        // 1/16 of a quarter of the total memory, or the minimum if unknown.
        val memory = if (totalMemory > 0L) totalMemory / 16L / 4L else INITIAL_MEMORY_LIMIT

        // The limit is compared against pixel counts. For example, 8,000,000,000 bytes / 64 =
        // 125,000,000, clamped to 100,000,000; 512,000,000 / 64 = 8,000,000, raised to 16,000,000.
        return memory.coerceIn(INITIAL_MEMORY_LIMIT, MAXIMUM_MEMORY_LIMIT)
    }

    /**
     * Calculates a power-of-two sample size, at most 64, so that the sampled pixel count
     * fits within [bitmapableMemory].
     */
    fun calcSampleSize(
        width: Int,
        height: Int,
        bitmapableMemory: Long
    ): Int {
        var sampleSize = 1

        // Non-positive dimensions, such as unreadable bounds, leave the sample size at 1.
        if (width > 0 && height > 0) {
            // Long math avoids Int overflow. For example, 8000x6000 with a limit of 16,000,000:
            // size 2 gives 4000*3000 = 12,000,000, so 2 is returned. The cap of 64 can leave the
            // count above the limit.
            while (width / sampleSize.toLong() * (height / sampleSize.toLong()) > bitmapableMemory
                && sampleSize < 64) {
                sampleSize *= 2
            }
        }

        return sampleSize
    }

    /**
     * Decodes the image at [uri] within the memory limit, falling back to the BMP decoder.
     */
    fun decodeBitmap(
        context: Context,
        uri: Uri
    ): Bitmap? {
        val bitmapableMemory: Long = memoryLimit(context)

        // An exception or a null bitmap here both fall through to the BMP decoder.
        return runCatching {

            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(context.contentResolver, uri)
                ) { decoder, info, source ->
                    configureDecoder(bitmapableMemory, decoder, info, source)
                }
            } else {
                decodeSampled(context, uri, bitmapableMemory)
            }

        }.getOrNull() ?: runCatching {

            // Fall back to decoding the stream as a BMP.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                stream.decodeBmp(bitmapableMemory)
            }

        }.getOrNull()
    }

    fun decodeSampled(
        context: Context,
        uri: Uri,
        bitmapableMemory: Long
    ): Bitmap? {
        // With inJustDecodeBounds only the dimensions are read and no pixels are allocated.
        val cachedInfo = BitmapFactory.Options().apply { inJustDecodeBounds = true }

        // Do in two steps, read dimensions then do memory checks.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, cachedInfo)
        }

        val opts = BitmapFactory.Options().apply {
            inSampleSize = calcSampleSize(
                width = cachedInfo.outWidth,
                height = cachedInfo.outHeight,
                bitmapableMemory = bitmapableMemory
            )
            @Suppress("DEPRECATION")
            inMutable = true
        }

        // A new stream is opened because the first one was consumed and closed by use.
        return context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, opts)
        }
    }

    /**
     * Sets the allocator, requires a mutable [Bitmap], and downsamples if the image is too big.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun configureDecoder(
        bitmapableMemory: Long,
        decoder: ImageDecoder,
        info: ImageDecoder.ImageInfo,
        source: ImageDecoder.Source
    ) {
        // A mutable bitmap cannot use hardware allocation, so software allocation is set together
        // with isMutableRequired.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.isMutableRequired = true
        val width: Int = info.size.width
        val height: Int = info.size.height
        val pixels = width.toLong() * height
        if (width > 0 && height > 0 && pixels > bitmapableMemory) {
            // Scaling both sides by f scales the pixel count by f squared, hence the square root.
            // For example, 8000x6000 with a limit of 12,000,000 gives 0.5, so 4000x3000.
            val downsamplePercent: Double = sqrt(bitmapableMemory.toDouble() / pixels)
            decoder.setTargetSize(
                (width * downsamplePercent).toInt().coerceAtLeast(1),
                (height * downsamplePercent).toInt().coerceAtLeast(1)
            )
        }
    }

    /**
     * Writes [bitmap] to [out] in the given [format]; [quality] is clamped to 1..100 for
     * lossy formats.
     */
    fun writeBitmap(
        bitmap: Bitmap,
        format: ImageFormat,
        quality: Int,
        out: OutputStream
    ) {
        when (format) {
            ImageFormat.PNG -> {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }

            ImageFormat.JPG -> {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), out)
            }

            ImageFormat.WEBP -> {
                // WEBP_LOSSY exists only from API 30; older versions use the deprecated WEBP
                // format.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, quality.coerceIn(1, 100), out)
                } else {
                    @Suppress("DEPRECATION")
                    bitmap.compress(Bitmap.CompressFormat.WEBP, quality.coerceIn(1, 100), out)
                }
            }

            ImageFormat.BMP -> {
                writeBmp(bitmap, out)
            }
        }
    }

    @JvmStatic
    fun BufferedOutputStream.writeInt32(value: Int) {
        // BMP fields are little-endian, so the low byte is written first.
        write(value and 0xFF)
        write(value shr 8 and 0xFF)
        write(value shr 16 and 0xFF)
        write(value shr 24 and 0xFF)
    }

    @JvmStatic
    fun BufferedOutputStream.writeInt16(value: Int) {
        write(value and 0xFF)
        write(value shr 8 and 0xFF)
    }

    /**
     * Writes the bitmap as an uncompressed 24-bit BMP to the given output stream.
     */
    fun writeBmp(bitmap: Bitmap, out: OutputStream) {
        val width = bitmap.width
        val height = bitmap.height

        // For example, width 5 gives (120 + 31) / 32 * 4 = 16 bytes: 15 pixel bytes plus 1 padding
        // byte.
        val rowSize = (width * 24 + 31) / 32 * 4 // bpp * width + padding rounds to next DWORD
        val imageSize = rowSize * height
        // 54 is the 14-byte file header plus the 40-byte info header.
        val fileSize = imageSize + 54

        val stream = if (out is BufferedOutputStream) {
            out
        } else {
            BufferedOutputStream(out, 8192)
        }

        // Write BMP file header
        stream.write(0x42) // B
        stream.write(0x4D) // M
        stream.writeInt32(fileSize)
        stream.writeInt16(0)
        stream.writeInt16(0)
        // This is the offset of the pixel data, placed directly after both headers.
        stream.writeInt32(54)

        // (40) BITMAPINFOHEADER header
        stream.writeInt32(40)
        stream.writeInt32(width)
        // A positive height declares bottom-up rows, which matches the loop order below.
        stream.writeInt32(height)
        stream.writeInt16(1)
        stream.writeInt16(24)
        // Compression 0 means uncompressed RGB.
        stream.writeInt32(0)
        stream.writeInt32(imageSize)
        // 2835 pixels per metre is about 72 DPI.
        stream.writeInt32(2835)
        stream.writeInt32(2835)
        stream.writeInt32(0)
        stream.writeInt32(0)

        // Write pixel data, bottom row first
        val pixelCount = width * height
        val pixels = IntArray(pixelCount)
        // The alpha channel is dropped, since only three bytes per pixel are written.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val paddingSize = rowSize - width * 3
        val padding = ByteArray(paddingSize)

        for (y in height - 1 downTo 0) {
            val startIndex = y * width
            for (x in 0 until width) {
                val color = pixels[startIndex + x]

                // Write (Blue, Green, Red) pixel data
                stream.write(color and 0xFF)
                stream.write(color shr 8 and 0xFF)
                stream.write(color shr 16 and 0xFF)
            }
            // Add row padding
            if (paddingSize > 0) {
                stream.write(padding)
            }
        }

        // The stream is flushed but not closed, so the caller keeps ownership of out, and bytes
        // held in the wrapping buffer still reach it.
        stream.flush()
    }

    // region Decode BMP Utlities

    @JvmStatic
    fun ByteArray.readInt32(offset: Int): Int =
        (this[offset].toInt() and 0xFF) or
                ((this[offset + 1].toInt() and 0xFF) shl 8) or
                ((this[offset + 2].toInt() and 0xFF) shl 16) or
                ((this[offset + 3].toInt() and 0xFF) shl 24)

    @JvmStatic
    fun ByteArray.readInt16(offset: Int): Int =
        (this[offset].toInt() and 0xFF) or
                ((this[offset + 1].toInt() and 0xFF) shl 8)

    /**
     * Decodes an uncompressed 24 or 32-bit BMP from this stream, or returns null.
     */
    fun InputStream.decodeBmp(
        bitmapableMemory: Long
    ): Bitmap? {
        // The buffered wrapper supports mark and reset, which the header check depends on.
        val stream = if (this is BufferedInputStream) this else BufferedInputStream(this, 8192)

        // Check header
        stream.mark(54)
        val header = ByteArray(54)
        var completed = 0

        // A single read may return fewer bytes than requested, so reading repeats until 54 bytes
        // arrive or the stream ends.
        while (completed < 54) {
            val read = stream.read(header, completed, 54 - completed)
            if (read < 0) break
            completed += read
        }

        if (completed < 54
            || header[0].toInt() != 0x42 // B
            || header[1].toInt() != 0x4D // M
        ) return null

        // get original size
        val width = header.readInt32(18)
        // A negative height marks top-down rows, so only the magnitude is used for sizing.
        val height = abs(header.readInt32(22))
        if (width <= 0 || height <= 0) return null

        // check the sampled size against the memory limit
        val sampleSize = calcSampleSize(
            width = width,
            height = height,
            bitmapableMemory = bitmapableMemory
        )

        // If the image is still over the limit even at the maximum sample size, it is rejected
        // instead of decoded.
        if (width / sampleSize.toLong() * (height / sampleSize.toLong())
            > bitmapableMemory
        ) return null

        // reset to begin actualy decoding
        stream.reset()
        // After reset, this reads the whole file including the header, so the offsets below are
        // file offsets.
        val data = stream.readBytes()
        if (data.size < 54) return null

        val dataOffset = data.readInt32(10)
        val bmpWidth = data.readInt32(18)
        val rawHeight = data.readInt32(22)
        // A non-negative height means rows are stored bottom-up.
        val bottomUp = rawHeight >= 0
        val bmpHeight = abs(rawHeight)
        val bitsPerPixel = data.readInt16(28)
        val compression = data.readInt32(30)

        if (compression != 0 ||
            (bitsPerPixel != 24 && bitsPerPixel != 32) ||
            bmpWidth <= 0 ||
            bmpHeight <= 0
        ) return null

        val bpp = bitsPerPixel / 8 // bytes per pixel
        // Each row is padded to a multiple of 4 bytes.
        val rowSize = ((bmpWidth * bitsPerPixel + 31) / 32 * 4)
        val outWidth = (bmpWidth / sampleSize).coerceAtLeast(1)
        val outHeight = (bmpHeight / sampleSize).coerceAtLeast(1)
        val pixels = IntArray(outWidth * outHeight)
        var hasAlpha = false

        for (outY in 0 until outHeight) {
            val sourceY = outY * sampleSize
            // In bottom-up files the first output row is the last stored row.
            val realY = if (bottomUp) bmpHeight - 1 - sourceY else sourceY
            val rowOffset = dataOffset + realY * rowSize

            for (outX in 0 until outWidth) {
                val pixelOffset = rowOffset + outX * sampleSize * bpp

                // Truncated data or an out-of-range data offset makes this return null instead of
                // throwing.
                if (pixelOffset < 0 ||
                    pixelOffset + bpp > data.size
                ) return null

                var pixel = 0

                val b = data[pixelOffset].toInt() and 0xFF
                val g = data[pixelOffset + 1].toInt() and 0xFF
                val r = data[pixelOffset + 2].toInt() and 0xFF
                // 24-bit pixels carry no alpha, so they are made fully opaque.
                val a = if (bpp == 4) {
                    data[pixelOffset + 3].toInt() and 0xFF
                } else {
                    0xFF
                }

                // The bytes are packed as ARGB to match ARGB_8888.
                pixel = pixel or (a shl 24)
                pixel = pixel or (r shl 16)
                pixel = pixel or (g shl 8)
                pixel = pixel or b

                pixels[outY * outWidth + outX] = pixel
                if (a != 0) hasAlpha = true
            }
        }

        // A 32-bit file whose fourth byte is zero throughout stores no alpha, so it is made opaque.
        if (!hasAlpha) {
            for (i in pixels.indices) pixels[i] = pixels[i] or (0xFF shl 24)
        }

        return Bitmap.createBitmap(
            pixels,
            outWidth,
            outHeight,
            Bitmap.Config.ARGB_8888
        )
    }

    // endregion

}
