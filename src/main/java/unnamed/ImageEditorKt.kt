/*
 * Loads a photo from disk as an upright ARGB bitmap whose size fits memory, renders an
 * ImageEditorState onto it, and writes the result back to disk with selected EXIF metadata.
 * loadDownsampledBitmap produces the working bitmap. renderEdits builds a geometry matrix (quarter
 * turns, flip, straighten angle) and one combined ColorMatrix, draws the source through both, and
 * then runs pixel passes for tone curve, sharpening, vignette and mosaic before drawing markup on
 * top. Normalized edit coordinates are positioned through a ViewFrame built from the crop origin
 * and the rotated pixel size. saveBitmap picks the format, encodes to a hidden temporary file,
 * restores copied EXIF for JPEG, and moves the file into place.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import android.media.ExifInterface
import android.os.Build
import java.io.File
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A 4x5 row-major color matrix that leaves every channel unchanged. buildColorMatrix interpolates
 * from it toward a preset, so it must stay the identity or every filter strength would shift
 * colors.
 */
val IDENTITY_COLOR_MATRIX =
    floatArrayOf(
        1f, 0f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f, 0f,
        0f, 0f, 1f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f
    )

/**
 * EXIF orientations whose display swaps width and height. loadDownsampledBitmap uses this set to
 * swap the reported base dimensions.
 */
private val ROTATED_ORIENTATIONS =
    setOf(
        ExifInterface.ORIENTATION_ROTATE_90,
        ExifInterface.ORIENTATION_ROTATE_270,
        ExifInterface.ORIENTATION_TRANSPOSE,
        ExifInterface.ORIENTATION_TRANSVERSE
    )

/**
 * Tags copied from the source file into saved JPEGs. Some entries are raw tag names given as
 * strings rather than ExifInterface constants. Orientation is left out on purpose, because
 * writeExifTags sets it itself.
 */
private val EXIF_COPY_TAGS =
    listOf(
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        "OffsetTime",
        "OffsetTimeOriginal",
        "OffsetTimeDigitized",
        "SubSecTime",
        "SubSecTimeOriginal",
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_F_NUMBER,
        ExifInterface.TAG_APERTURE_VALUE,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
        "ISOSpeedRatings",
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_METERING_MODE,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_ARTIST,
        ExifInterface.TAG_COPYRIGHT,
        ExifInterface.TAG_IMAGE_DESCRIPTION,
        ExifInterface.TAG_USER_COMMENT
    )

/**
 * Decodes the file at a sample size that keeps the pixel count within a budget, converts it to
 * ARGB_8888, and rotates or flips it according to EXIF. baseWidth and baseHeight report the
 * full-resolution upright size, not the sampled size. Throws if the file can't be decoded.
 */
internal fun loadDownsampledBitmap(
    path: String,
    maxWorkingPixels: Long?
): LoadedBitmap {
    // A bounds-only pass reads outWidth and outHeight without allocating any pixels.
    val bounds =
        BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
    BitmapFactory.decodeFile(path, bounds)
    check(bounds.outWidth > 0 && bounds.outHeight > 0) { "This image could not be decoded." }

    // Half the maximum heap, divided by eight. For a 512 MB heap this gives 256 MB / 8 =
    // 33,554,432 pixels.
    val availableMemoryBudget = (Runtime.getRuntime().maxMemory() * 0.5 / 8.0).toLong()
    // A null maxWorkingPixels means only the memory budget limits the size. The floor of two
    // million pixels holds even when the heap budget is smaller.
    val pixelBudget =
        minOf(
            maxWorkingPixels ?: Long.MAX_VALUE,
            availableMemoryBudget
        ).coerceAtLeast(2_000_000L)
    // Double the sample size until the decoded image fits the pixel budget.
    var sampleSize = 1
    // Example: an 8000x6000 image with a 12,000,000-pixel budget. Sample size 1 gives 48M pixels;
    // sample size 2 gives 4000x3000 = 12M, which is not above the budget, so the loop stops at 2.
    // The cap of 64 ends the loop on huge images even if they still exceed the budget.
    while (
        (bounds.outWidth.toLong() / sampleSize) *
        (bounds.outHeight.toLong() / sampleSize) > pixelBudget &&
        sampleSize < 64
    ) {
        sampleSize *= 2
    }

    val decodeOptions =
        BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = sampleSize
        }
    val decoded =
        BitmapFactory.decodeFile(path, decodeOptions)
            ?: error("This image could not be decoded.")
    // Later passes read and write packed 32-bit ARGB ints, so any other config is copied to
    // ARGB_8888. The original is recycled whether or not the copy succeeds.
    val upright =
        if (decoded.config == Bitmap.Config.ARGB_8888) {
            decoded
        } else {
            try {
                checkNotNull(decoded.copy(Bitmap.Config.ARGB_8888, false)) {
                    "This image could not be converted for editing."
                }
            } finally {
                decoded.recycle()
            }
        }
    // Any EXIF read failure is treated as normal orientation, so a loadable image is never
    // rejected over metadata.
    val orientation =
        runCatching {
            ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    val oriented = applyOrientation(upright, orientation)
    val quarterTurns = if (orientation in ROTATED_ORIENTATIONS) 1 else 0
    // The sampled bitmap is already rotated, so only the bounds need swapping. For example, a
    // 4000x3000 file tagged ROTATE_90 reports a base size of 3000x4000.
    return LoadedBitmap(
        bitmap = oriented,
        baseWidth = if (quarterTurns == 1) bounds.outHeight else bounds.outWidth,
        baseHeight = if (quarterTurns == 1) bounds.outWidth else bounds.outHeight
    )
}

/**
 * Returns a new bitmap with the EXIF transform applied, or the input unchanged for normal and
 * unknown orientations. When a new bitmap is produced, the input is recycled, so callers must use
 * only the returned value.
 */
private fun applyOrientation(
    bitmap: Bitmap,
    orientation: Int
): Bitmap {
    val matrix =
        Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
        // Transpose is expressed as a 90° turn followed by a horizontal mirror. Transverse uses
        // 270° with the same mirror. postRotate and postScale apply in the order they are called.
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.postRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.postRotate(270f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        else -> return bitmap
    }
    val oriented =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    // Bitmap.createBitmap may hand back the same object. The comparison stops the result from
    // being recycled in that case.
    if (oriented != bitmap) bitmap.recycle()
    return oriented
}

/**
 * Shrinks the bitmap so its longer side equals edge, keeping the aspect ratio. Example: 4000x3000
 * with edge 2000 gives scale 0.5 and a 2000x1500 result. A bitmap already within the limit comes
 * back as a mutable ARGB_8888 copy, so the caller always gets its own bitmap.
 */
internal fun scaleToMaxEdge(
    bitmap: Bitmap,
    edge: Int
): Bitmap {
    val longestEdge = max(bitmap.width, bitmap.height)
    if (longestEdge <= edge) return bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val scale = edge.toFloat() / longestEdge
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).roundToInt().coerceAtLeast(1),
        (bitmap.height * scale).roundToInt().coerceAtLeast(1),
        true
    )
}

/**
 * Produces a new bitmap holding the edited image. applyCrop=false renders the whole rotated frame;
 * drawMarks=false leaves markup off while still applying mosaic regions. The source is only read,
 * and the caller owns the returned bitmap.
 */
internal fun renderEdits(
    source: Bitmap,
    edits: ImageEditorState,
    applyCrop: Boolean = true,
    drawMarks: Boolean = true
): Bitmap {
    val (rotatedWidth, rotatedHeight) = getRotatedSize(source.width, source.height, edits.quarterTurns)
    val crop = if (applyCrop) edits.crop else FULL_CROP
    // Crop edges are converted from normalized to pixel coordinates in the rotated frame. Right
    // and bottom are forced at least one pixel past left and top. Example: width 1000, with left
    // and right both 0.25, gives 250 and 251, a 1-pixel-wide output rather than a zero-size bitmap
    // that createBitmap would reject.
    val cropLeft =
        (crop.left * rotatedWidth).roundToInt()
            .coerceIn(0, (rotatedWidth - 1).coerceAtLeast(0))
    val cropTop =
        (crop.top * rotatedHeight).roundToInt()
            .coerceIn(0, (rotatedHeight - 1).coerceAtLeast(0))
    val cropRight =
        (crop.right * rotatedWidth).roundToInt()
            .coerceIn(cropLeft + 1, rotatedWidth)
    val cropBottom =
        (crop.bottom * rotatedHeight).roundToInt()
            .coerceIn(cropTop + 1, rotatedHeight)
    val output =
        Bitmap.createBitmap(
            cropRight - cropLeft,
            cropBottom - cropTop,
            Bitmap.Config.ARGB_8888
        )
    try {
        val canvas = Canvas(output)
        val transform =
            buildTransformMatrix(source.width, source.height, edits)
        // Shifting by the crop origin places the crop's top-left at the output's (0,0). Everything
        // outside the crop falls off the canvas.
        transform.postTranslate(-cropLeft.toFloat(), -cropTop.toFloat())

        // Mosaic regions and marks are stored in normalized rotated-frame coordinates. This frame
        // carries the crop's normalized origin and the full rotated pixel size, so they stay sized
        // to the whole image rather than to the crop.
        val baseFrame =
            ViewFrame(
                offsetX = crop.left,
                offsetY = crop.top,
                scale = rotatedWidth.toFloat(),
                scaleY = rotatedHeight.toFloat()
            )

        val paint =
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)
        buildColorMatrix(edits.filter, edits.filterStrength, edits.adjustments)?.let {
            paint.colorFilter = ColorMatrixColorFilter(it)
        }
        // The color matrix is applied as the source is drawn, so only one full-size bitmap is
        // needed. The later passes then edit that bitmap in place.
        canvas.drawBitmap(source, transform, paint)
        applyToneAdjust(output, edits.adjustments)
        sharpen(output, edits.adjustments.sharpness)
        drawVignette(canvas, output.width, output.height, edits.adjustments.vignette)
        // Mosaic runs after all tone and color work, so the blocks average the already-adjusted
        // pixels. Marks come last, so filters and pixelation never alter them.
        pixelateRegions(output, edits.regions, baseFrame)
        if (drawMarks) drawMarks(canvas, edits.marks, baseFrame)
        return output
    } catch (throwable: Throwable) {
        // The output is recycled before the exception propagates, because the caller never
        // receives it.
        if (!output.isRecycled) output.recycle()
        throw throwable
    }
}

/**
 * Pixelates each region of output in place. The region is shrunk to a grid of blocks and scaled
 * back up. Non-smooth regions are scaled up without filtering, which gives hard-edged blocks;
 * smooth regions are scaled up with filtering, which gives a blurred look.
 */
private fun pixelateRegions(
    output: Bitmap,
    regions: List<MosaicRegion>,
    frame: ViewFrame
) {
    if (regions.isEmpty()) return
    val canvas = Canvas(output)
    for (region in regions) {
        val left =
            frame.mapX(region.bounds.left).roundToInt().coerceIn(0, output.width)
        val top =
            frame.mapY(region.bounds.top).roundToInt().coerceIn(0, output.height)
        val right =
            frame.mapX(region.bounds.right).roundToInt().coerceIn(0, output.width)
        val bottom =
            frame.mapY(region.bounds.bottom).roundToInt().coerceIn(0, output.height)
        val regionWidth = right - left
        val regionHeight = bottom - top
        // Regions that are clipped to less than 2 pixels in either direction are skipped.
        if (regionWidth < 2 || regionHeight < 2) continue

        // Block size follows the frame scale, with a minimum of 4 pixels. Example: frame.scale
        // 3000 and a non-smooth region gives 3000/60 = 50-pixel blocks, so a 500x300 region is
        // reduced to 10x6.
        val blockSize =
            max(
                4f,
                frame.scale / (if (region.smooth) 45f else 60f)
            )
        // The region is copied out of output before scaling. Reading and drawing back into the
        // same bitmap region would otherwise overlap.
        val source = Bitmap.createBitmap(output, left, top, regionWidth, regionHeight)
        var low: Bitmap? = null
        var high = source
        try {
            val targetWidth = (regionWidth / blockSize).roundToInt().coerceAtLeast(1)
            val targetHeight = (regionHeight / blockSize).roundToInt().coerceAtLeast(1)
            low = downscaleTo(source, targetWidth, targetHeight)
            high =
                Bitmap.createScaledBitmap(
                    low,
                    regionWidth,
                    regionHeight,
                    region.smooth
                )
            canvas.drawBitmap(high, left.toFloat(), top.toFloat(), null)
        } finally {
            // A scaling call may return its own input. These identity checks recycle each distinct
            // intermediate exactly once and never touch output.
            if (high != low && high != source && !high.isRecycled) high.recycle()
            if (low != null && low != source && !low.isRecycled) low.recycle()
            if (source != output && !source.isRecycled) source.recycle()
        }
    }
}

/**
 * Reaches the target size by halving both sides while both halves still meet the target, then does
 * one final filtered scale. Example: 500x300 to 10x6 goes 250x150, 125x75, 62x37, 31x18, 15x9,
 * then straight to 10x6. May return source itself when no scaling is needed.
 */
private fun downscaleTo(
    source: Bitmap,
    targetWidth: Int,
    targetHeight: Int
): Bitmap {
    var current = source
    while (current.width / 2 >= targetWidth && current.height / 2 >= targetHeight) {
        val reduced =
            Bitmap.createScaledBitmap(
                current,
                (current.width / 2).coerceAtLeast(1),
                (current.height / 2).coerceAtLeast(1),
                true
            )
        // Intermediate bitmaps are recycled as soon as the next step exists. The caller's source
        // is kept.
        if (current != source) current.recycle()
        current = reduced
    }
    if (current.width == targetWidth && current.height == targetHeight) return current

    val final =
        Bitmap.createScaledBitmap(current, targetWidth, targetHeight, true)
    if (current != source && current != final) current.recycle()
    return final
}

/**
 * Sharpens RGB in place by pushing each channel away from the mean of its four direct neighbours.
 * Alpha is kept. Images smaller than 3 pixels in either direction, and amounts of zero or less,
 * return unchanged.
 */
private fun sharpen(
    bitmap: Bitmap,
    amount: Float
) {
    if (amount <= 0f) return
    val width = bitmap.width
    val height = bitmap.height
    if (width < 3 || height < 3) return

    val strength = amount * 1.5f
    // Three row buffers roll down the image. The next row is read before it is written, and the
    // previous row is the buffer saved before setPixels. So every pixel is computed from
    // unsharpened neighbours even though rows are written back as the loop runs.
    var previousRow = IntArray(width)
    var currentRow = IntArray(width)
    var nextRow = IntArray(width)
    val output = IntArray(width)
    bitmap.getPixels(currentRow, 0, width, 0, 0, width, 1)
    // At the top edge the missing row above is replaced by the first row itself. The bottom edge
    // and the left and right edges also repeat the nearest row or column.
    System.arraycopy(currentRow, 0, previousRow, 0, width)

    for (y in 0 until height) {
        if (y + 1 < height) {
            bitmap.getPixels(nextRow, 0, width, 0, y + 1, width, 1)
        } else {
            System.arraycopy(currentRow, 0, nextRow, 0, width)
        }
        for (x in 0 until width) {
            val center = currentRow[x]
            val left = currentRow[if (x > 0) x - 1 else 0]
            val right = currentRow[if (x < width - 1) x + 1 else x]
            val above = previousRow[x]
            val below = nextRow[x]
            val red = sharpenChannel(center, left, right, above, below, shift = 16, strength = strength)
            val green = sharpenChannel(center, left, right, above, below, shift = 8, strength = strength)
            val blue = sharpenChannel(center, left, right, above, below, shift = 0, strength = strength)
            output[x] = (center and 0xff000000.toInt()) or (red shl 16) or (green shl 8) or blue
        }
        bitmap.setPixels(output, 0, width, 0, y, width, 1)
        // The buffers are rotated instead of reallocated. After the swap, the old previous row
        // becomes scratch space for the next read.
        val recycled = previousRow
        previousRow = currentRow
        currentRow = nextRow
        nextRow = recycled
    }
}

/**
 * Computes center + strength * (center - mean of neighbours) for one 8-bit channel, clamped to
 * 0..255. Example: center 100, neighbour sum 320 (mean 80), amount 0.5 (strength 0.75) gives 100 +
 * 0.75*20 = 115.
 */
private fun sharpenChannel(
    c: Int,
    l: Int,
    r: Int,
    u: Int,
    d: Int,
    shift: Int,
    strength: Float
): Int {
    val center = (c shr shift) and 0xff
    val neighbours = ((l shr shift) and 0xff) + ((r shr shift) and 0xff) + ((u shr shift) and 0xff) + ((d shr shift) and 0xff)
    return (center + strength * (center - neighbours / 4f)).roundToInt().coerceIn(0, 255)
}

/**
 * Remaps the R, G and B channels through a 256-entry curve. The shadows term, x(1-x)², peaks at
 * x=1/3; the highlights term, x²(1-x), peaks at x=2/3. Both are zero at 0 and 1, so black and white
 * stay fixed.
 */
private fun applyToneAdjust(
    bitmap: Bitmap,
    adjust: Adjustments
) {
    if (adjust.shadows == 0f && adjust.highlights == 0f) return
    // Example: shadows 0.5, highlights 0, index 128. x ≈ 0.502, the term 1.6*0.5*0.502*0.498² ≈
    // 0.100, the curve is ≈ 0.602, and the table entry is 153.
    val table =
        IntArray(256) { index ->
            val x = index / 255f
            val curve = x + 1.6f * adjust.shadows * x * (1f - x) * (1f - x) + 1.6f * adjust.highlights * x * x * (1f - x)
            (curve * 255f).roundToInt().coerceIn(0, 255)
        }
    val width = bitmap.width
    // Pixels are processed 64 rows at a time, so the int buffer stays at width*64 instead of the
    // whole image.
    val rowsPerChunk = min(64, bitmap.height)
    val pixels = IntArray(width * rowsPerChunk)
    var y = 0
    while (y < bitmap.height) {
        val rows = min(rowsPerChunk, bitmap.height - y)
        bitmap.getPixels(pixels, 0, width, 0, y, width, rows)
        for (i in 0 until width * rows) {
            val c = pixels[i]
            pixels[i] = (c and 0xff000000.toInt()) or
                (table[(c shr 16) and 0xff] shl 16) or
                (table[(c shr 8) and 0xff] shl 8) or
                table[c and 0xff]
        }
        bitmap.setPixels(pixels, 0, width, 0, y, width, rows)
        y += rows
    }
}

/**
 * Darkens toward the corners with a radial gradient. It is clear out to half the radius and then
 * ramps to black, with alpha up to 210 at the corners. Example: 4000x3000 gives radius 2500 (half
 * the diagonal); amount 0.5 gives corner alpha 105.
 */
private fun drawVignette(
    canvas: Canvas,
    width: Int,
    height: Int,
    amount: Float
) {
    if (amount <= 0f) return
    val centerX = width / 2f
    val centerY = height / 2f
    val radius = hypot(centerX.toDouble(), centerY.toDouble()).toFloat()
    val dark = Color.argb((amount.coerceIn(0f, 1f) * 210f).roundToInt(), 0, 0, 0)
    val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader =
                RadialGradient(
                    centerX,
                    centerY,
                    radius,
                    intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, dark),
                    floatArrayOf(0f, 0.5f, 1f),
                    Shader.TileMode.CLAMP
                )
            // SRC_ATOP draws only where the destination already has alpha, so transparent areas
            // stay transparent.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        }
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
}

/**
 * Combines exposure, a preset blended by strength, contrast, brightness, saturation, and warmth
 * with tint into one matrix. Each postConcat applies after the earlier stages, so this order sets
 * how the edits interact. Returns null when nothing would change, so the paint gets no color
 * filter.
 */
internal fun buildColorMatrix(
    filter: FilterPreset,
    strength: Float,
    adjust: Adjustments
): ColorMatrix? {
    val preset = getFilterMatrix(filter)
    if ((preset == null || strength <= 0f) && adjust.isDefault) return null

    val matrix = ColorMatrix()
    if (adjust.exposure != 0f) {
        // Exposure is in stops: exposure 1 gives a gain of 2, and exposure -1 gives 0.5.
        val gain = 2.0.pow(adjust.exposure.toDouble()).toFloat()
        matrix.postConcat(ColorMatrix().apply { setScale(gain, gain, gain, 1f) })
    }
    if (preset != null && strength > 0f) {
        val effectiveStrength = strength.coerceIn(0f, 1f)
        // Linear interpolation from the identity toward the preset. Strength 0.5 moves every
        // coefficient and offset halfway.
        val blended = FloatArray(20) { index -> IDENTITY_COLOR_MATRIX[index] + (preset[index] - IDENTITY_COLOR_MATRIX[index]) * effectiveStrength }
        matrix.postConcat(ColorMatrix(blended))
    }
    if (adjust.contrast != 0f) {
        // The offset keeps the value 128 fixed: 128*scale + (1-scale)*128 = 128. Example: contrast
        // 0.5 gives scale 1.4 and offset -51.2. Negative contrast uses the smaller factor of 0.65.
        val scale = 1f + adjust.contrast * (if (adjust.contrast > 0f) 0.8f else 0.65f)
        val offset = (1f - scale) * 128f
        matrix.postConcat(ColorMatrix(scaleOffsetMatrix(scale, offset)))
    }
    if (adjust.brightness != 0f) {
        matrix.postConcat(ColorMatrix(scaleOffsetMatrix(1f, adjust.brightness * 70f)))
    }
    if (adjust.saturation != 0f) {
        matrix.postConcat(ColorMatrix(saturationMatrix(1f + adjust.saturation)))
    }
    // Warmth adds 26 units to red and subtracts them from blue. Tint subtracts 22 from green and
    // adds half of that to both red and blue. Offsets are in the 0..255 channel scale.
    if (adjust.warmth != 0f || adjust.tint != 0f) {
        val warmShift = adjust.warmth * 26f
        val tintShift = adjust.tint * 22f
        matrix.postConcat(
            ColorMatrix(
                floatArrayOf(
                    1f, 0f, 0f, 0f, warmShift + tintShift * 0.5f,
                    0f, 1f, 0f, 0f, -tintShift,
                    0f, 0f, 1f, 0f, -warmShift + tintShift * 0.5f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        )
    }
    return matrix
}

/**
 * Returns the saturation matrix as a plain array. copyOf detaches it from the temporary
 * ColorMatrix.
 */
private fun saturationMatrix(value: Float): FloatArray {
    val matrix = ColorMatrix()
    matrix.setSaturation(value)
    return matrix.array.copyOf()
}

/**
 * Applies the same scale and additive offset to R, G and B, and leaves alpha untouched.
 */
private fun scaleOffsetMatrix(
    scale: Float,
    offset: Float
): FloatArray {
    return floatArrayOf(
        scale,
        0f,
        0f,
        0f,
        offset,
        0f,
        scale,
        0f,
        0f,
        offset,
        0f,
        0f,
        scale,
        0f,
        offset,
        0f,
        0f,
        0f,
        1f,
        0f
    )
}

/**
 * Folds the matrices with postConcat, starting from the identity, so the first argument is applied
 * to the pixel first.
 */
private fun concatMatrices(
    vararg matrices: FloatArray
): FloatArray {
    val result = ColorMatrix()
    for (matrix in matrices) {
        result.postConcat(ColorMatrix(matrix))
    }
    return result.array.copyOf()
}

/**
 * Preset 4x5 color matrices. NONE yields null, which buildColorMatrix treats as no preset.
 */
private fun getFilterMatrix(filter: FilterPreset): FloatArray? {
    return when (filter) {
        FilterPreset.NONE -> null
        FilterPreset.VIVID ->
            concatMatrices(
                saturationMatrix(1.4f),
                scaleOffsetMatrix(1.06f, -7f)
            )
        FilterPreset.WARM ->
            floatArrayOf(
                1.08f,
                0.0f,
                0.0f,
                0f,
                10f,
                0.0f,
                1.0f,
                0.0f,
                0f,
                3f,
                0.0f,
                0.0f,
                0.88f,
                0f,
                -3f,
                0f,
                0f,
                0f,
                1f,
                0f
            )
        FilterPreset.COOL ->
            floatArrayOf(
                0.90f,
                0.0f,
                0.0f,
                0f,
                -2f,
                0.0f,
                1.0f,
                0.0f,
                0f,
                1f,
                0.0f,
                0.0f,
                1.12f,
                0f,
                8f,
                0f,
                0f,
                0f,
                1f,
                0f
            )
        FilterPreset.PUNCH ->
            floatArrayOf(
                1.22f,
                0.0f,
                0.0f,
                0f,
                -20f,
                0.0f,
                1.22f,
                0.0f,
                0f,
                -20f,
                0.0f,
                0.0f,
                1.22f,
                0f,
                -20f,
                0f,
                0f,
                0f,
                1f,
                0f
            )
        FilterPreset.FADE ->
            concatMatrices(
                saturationMatrix(0.72f),
                scaleOffsetMatrix(0.84f, 30f)
            )
        FilterPreset.VINTAGE ->
            floatArrayOf(
                0.90f,
                0.10f,
                0.0f,
                0f,
                18f,
                0.02f,
                0.86f,
                0.05f,
                0f,
                12f,
                0.0f,
                0.06f,
                0.72f,
                0f,
                8f,
                0f,
                0f,
                0f,
                1f,
                0f
            )
        FilterPreset.SEPIA ->
            floatArrayOf(
                0.393f,
                0.769f,
                0.189f,
                0f,
                0f,
                0.349f,
                0.686f,
                0.168f,
                0f,
                0f,
                0.272f,
                0.534f,
                0.131f,
                0f,
                0f,
                0f,
                0f,
                0f,
                1f,
                0f
            )
        // Every output row uses the same weights, so R, G and B come out equal and the result is
        // gray.
        FilterPreset.MONO ->
            floatArrayOf(
                0.213f,
                0.715f,
                0.072f,
                0f,
                0f,
                0.213f,
                0.715f,
                0.072f,
                0f,
                0f,
                0.213f,
                0.715f,
                0.072f,
                0f,
                0f,
                0f,
                0f,
                0f,
                1f,
                0f
            )
        // Full desaturation first, then a contrast stretch applied to the gray values.
        FilterPreset.NOIR ->
            concatMatrices(
                saturationMatrix(0f),
                scaleOffsetMatrix(1.38f, -48f)
            )
        // A slight desaturation and a contrast stretch, followed by a matrix that lowers red a
        // little and raises blue.
        FilterPreset.DRAMA ->
            concatMatrices(
                saturationMatrix(0.82f),
                scaleOffsetMatrix(1.28f, -34f),
                floatArrayOf(
                    0.97f,
                    0.0f,
                    0.0f,
                    0f,
                    0f,
                    0.0f,
                    1.0f,
                    0.0f,
                    0f,
                    0f,
                    0.0f,
                    0.0f,
                    1.05f,
                    0f,
                    4f,
                    0f,
                    0f,
                    0f,
                    1f,
                    0f
                )
            )
    }
}

/**
 * Maps source pixels into the upright, flipped and straightened frame of size getRotatedSize. Crop
 * translation is not included; renderEdits adds it. Steps run in this order: quarter turn, mirror,
 * then angle with zoom.
 */
internal fun buildTransformMatrix(
    sourceWidth: Int,
    sourceHeight: Int,
    edits: ImageEditorState
): Matrix {
    val (rotatedWidth, rotatedHeight) = getRotatedSize(sourceWidth, sourceHeight, edits.quarterTurns)
    val result = Matrix()
    when (edits.quarterTurns % 4) {
        // Rotating about the origin moves the image out of the positive quadrant, and the
        // translation brings it back. Example for one turn: (x, y) becomes (-y, x), then (H - y,
        // x), which lands within a frame of H by W.
        1 -> {
            result.postRotate(90f)
            result.postTranslate(sourceHeight.toFloat(), 0f)
        }
        2 -> {
            result.postRotate(180f)
            result.postTranslate(sourceWidth.toFloat(), sourceHeight.toFloat())
        }
        3 -> {
            result.postRotate(270f)
            result.postTranslate(0f, sourceWidth.toFloat())
        }
    }

    val centerX = rotatedWidth / 2f
    val centerY = rotatedHeight / 2f
    // The mirror is about the rotated frame's center, so the image stays in place.
    if (edits.flipped) result.postScale(-1f, 1f, centerX, centerY)
    if (edits.angle != 0f) {
        val radians =
            Math.toRadians(
                kotlin.math.abs(edits.angle).toDouble()
            )
        // Zoom in just enough that the rotated image still covers the whole frame.
        val ratio = max(rotatedWidth, rotatedHeight).toDouble() / min(rotatedWidth, rotatedHeight).coerceAtLeast(1)
        // Example: a 4000x3000 frame at 10° gives ratio 1.333 and scale 0.985 + 1.333*0.174 ≈
        // 1.216. The sign of the angle is dropped for the zoom, because both directions need the
        // same cover.
        val scale = (cos(radians) + ratio * sin(radians)).toFloat()
        result.postRotate(edits.angle, centerX, centerY)
        result.postScale(scale, scale, centerX, centerY)
    }
    return result
}

/**
 * Rebuilds a mark with its geometry mapped. Points and rectangles go through the supplied
 * functions, and the other fields are copied unchanged.
 */
internal fun transformMark(
    mark: MarkupShape,
    mapPoint: (Offset) -> Offset,
    mapRect: (Rect) -> Rect
): MarkupShape {
    return when (mark) {
        is StrokeMark -> mark.copy(points = mark.points.map(mapPoint))
        is ShapeMark ->
            mark.copy(
                start = mapPoint(mark.start),
                end = mapPoint(mark.end)
            )
        is TextMark -> mark.copy(position = mapPoint(mark.position))
        is MosaicRegion -> mark.copy(bounds = mapRect(mark.bounds))
    }
}

/**
 * Delegates to transformMark without adding any behavior.
 */
internal fun mapMark(
    mark: MarkupShape,
    mapPoint: (Offset) -> Offset,
    mapRect: (Rect) -> Rect
): MarkupShape = transformMark(mark, mapPoint, mapRect)

/**
 * Draws marks in list order, so later marks paint over earlier ones. MosaicRegion entries are
 * skipped because pixelateRegions already applied them.
 */
private fun drawMarks(
    canvas: Canvas,
    marks: List<MarkupShape>,
    frame: ViewFrame
) {
    marks.forEach { mark ->
        when (mark) {
            is StrokeMark -> drawStrokeMark(canvas, mark, frame)
            is ShapeMark -> drawShapeMark(canvas, mark, frame)
            is TextMark -> drawTextMark(canvas, mark, frame)
            is MosaicRegion -> {}
        }
    }
}

private fun drawShapeMark(
    canvas: Canvas,
    mark: ShapeMark,
    frame: ViewFrame
) {
    // Widths are fractions of frame.scale, so strokes keep their proportion at any resolution. The
    // minimum of 1 pixel keeps them visible.
    val strokeWidth = (mark.widthFraction * frame.scale).coerceAtLeast(1f)
    val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = mark.color
            this.strokeWidth = strokeWidth
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    val startOffset =
        mark.start
    val endOffset = mark.end
    val x1 = frame.mapX(startOffset.x)
    val y1 = frame.mapY(startOffset.y)
    val x2 = frame.mapX(endOffset.x)
    val y2 = frame.mapY(endOffset.y)

    when (mark.kind) {
        MarkupKind.LINE -> canvas.drawLine(x1, y1, x2, y2, paint)
        // min and max normalize the corners, so a shape dragged in any direction draws the same
        // rectangle or oval.
        MarkupKind.RECTANGLE ->
            canvas.drawRect(
                min(x1, x2),
                min(y1, y2),
                max(x1, x2),
                max(y1, y2),
                paint
            )
        MarkupKind.ELLIPSE ->
            canvas.drawOval(
                RectF(
                    min(x1, x2),
                    min(y1, y2),
                    max(x1, x2),
                    max(y1, y2)
                ),
                paint
            )
        MarkupKind.ARROW -> {
            canvas.drawLine(x1, y1, x2, y2, paint)
            val angle = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())
            // The head lines are at least 3.2 stroke widths long, or 3.5% of frame.scale if that
            // is longer. They run back from the tip at 0.45 radians either side of the shaft.
            // Example: frame.scale 2000 and stroke 10 give max(32, 70) = 70 pixels.
            val head = max(strokeWidth * 3.2f, frame.scale * 0.035f).toDouble()
            val spread = 0.45
            val path =
                Path().apply {
                    moveTo(
                        (x2 - cos(angle - spread) * head).toFloat(),
                        (y2 - sin(angle - spread) * head).toFloat()
                    )
                    lineTo(x2, y2)
                    lineTo(
                        (x2 - cos(angle + spread) * head).toFloat(),
                        (y2 - sin(angle + spread) * head).toFloat()
                    )
                }
            canvas.drawPath(path, paint)
        }
        // The other kinds are strokes, regions and text, which are not shape marks.
        else -> {}
    }
}

/**
 * Draws a freehand stroke as a smoothed path. Highlighter strokes get 40% of the color's alpha,
 * 2.6 times the width and square caps.
 */
private fun drawStrokeMark(
    canvas: Canvas,
    mark: StrokeMark,
    frame: ViewFrame
) {
    if (mark.points.isEmpty()) return
    val strokeWidth = (mark.width * frame.scale).coerceAtLeast(1f)
    val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = mark.color
            if (mark.highlighter) {
                alpha =
                    (alpha * 0.4f).roundToInt()
            }
            this.strokeWidth = if (mark.highlighter) strokeWidth * 2.6f else strokeWidth
            strokeCap = if (mark.highlighter) Paint.Cap.SQUARE else Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    val path =
        Path().apply {
            val first =
                mark.points.first()
            moveTo(frame.mapX(first.x), frame.mapY(first.y))
            // A single point becomes a 0.1-pixel segment, so the stroke cap draws a visible dot. A
            // lone moveTo would draw nothing.
            if (mark.points.size == 1) {
                lineTo(frame.mapX(first.x) + 0.1f, frame.mapY(first.y))
            } else {
                // Smooth the stroke by curving through the midpoints of consecutive points.
                for (index in 1 until mark.points.size) {
                    val previous =
                        mark.points[index - 1]
                    val current = mark.points[index]
                    quadTo(
                        frame.mapX(previous.x),
                        frame.mapY(previous.y),
                        (frame.mapX(previous.x) + frame.mapX(current.x)) / 2f,
                        (frame.mapY(previous.y) + frame.mapY(current.y)) / 2f
                    )
                }
                // The curves stop at the last midpoint, so a final straight segment reaches the
                // true last point.
                val last =
                    mark.points.last()
                lineTo(frame.mapX(last.x), frame.mapY(last.y))
            }
        }
    canvas.drawPath(path, paint)
}

/**
 * Draws multi-line bold text centered on its position. It uses either a rounded backing box or a
 * drop shadow. Text made only of blank lines draws nothing.
 */
private fun drawTextMark(
    canvas: Canvas,
    mark: TextMark,
    frame: ViewFrame
) {
    val lines = mark.text.split('\n')
    if (lines.all { it.isBlank() }) return
    val fontSize = (mark.size * frame.scale).coerceAtLeast(4f)
    val textPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = mark.color
            textSize = fontSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
    val metrics = textPaint.fontMetrics
    // Each line gets 10% extra height. The whole block is centered vertically on the mark's
    // position.
    val lineHeight = (metrics.descent - metrics.ascent) * 1.1f
    val block = lineHeight * lines.size
    val position = mark.position
    val centerX = frame.mapX(position.x)
    val firstLine = frame.mapY(position.y) - block / 2f

    if (mark.background) {
        val width = lines.maxOf { textPaint.measureText(it) }
        val horizontalPadding = fontSize * 0.35f
        val verticalPadding = horizontalPadding * 0.6f
        // Text whose color luminance is above 0.5 gets a translucent black box; darker text gets a
        // mostly opaque white box.
        val dark = Color.luminance(mark.color) > 0.5f
        val backgroundPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color =
                    if (dark) Color.argb(150, 0, 0, 0) else Color.argb(220, 255, 255, 255)
            }
        canvas.drawRoundRect(
            RectF(
                centerX - width / 2f - horizontalPadding,
                firstLine - verticalPadding,
                centerX + width / 2f + horizontalPadding,
                firstLine + block + verticalPadding
            ),
            fontSize * 0.3f,
            fontSize * 0.3f,
            backgroundPaint
        )
    } else {
        textPaint.setShadowLayer(fontSize * 0.08f, 0f, fontSize * 0.04f, Color.argb(140, 0, 0, 0))
    }

    // The baseline sits half of the extra leading below the line's top. Subtracting the negative
    // ascent then moves it down to where the glyph tops align with the line's top.
    lines.forEachIndexed { index, line ->
        val baseline =
            firstLine + index * lineHeight +
                (lineHeight - (metrics.descent - metrics.ascent)) / 2f -
                metrics.ascent
        canvas.drawText(line, centerX, baseline, textPaint)
    }
}

/**
 * Odd numbers of quarter turns swap the dimensions; even numbers keep them.
 */
internal fun getRotatedSize(
    width: Int,
    height: Int,
    quarterTurns: Int
): Pair<Int, Int> {
    if (quarterTurns % 2 == 0) return width to height
    return height to width
}

/**
 * Returns the first name that doesn't exist yet. Example: "photo_edited.jpg", then "photo_edited
 * 2.jpg", "photo_edited 3.jpg" and so on, in the source's folder.
 */
private fun createUniqueFile(
    source: File,
    suffix: String,
    extension: String
): File {
    val basename = source.nameWithoutExtension + suffix
    var candidate = File(source.parentFile, "$basename.$extension")
    var index = 2
    while (candidate.exists()) {
        candidate = File(source.parentFile, "$basename $index.$extension")
        index += 1
    }
    return candidate
}

/**
 * Encodes the bitmap next to the source file. transparent or sticker forces PNG. Otherwise PNG and
 * WebP keep their format and everything else becomes JPEG. The result records the file written and
 * whether it was the source itself.
 */
internal fun saveBitmap(
    bitmap: Bitmap,
    source: File,
    overwrite: Boolean,
    transparent: Boolean,
    sticker: Boolean,
    keepExif: Boolean
): FileReplaceResult? {
    val lower = source.extension.lowercase(Locale.ROOT)
    val (format, extension, quality) =
        when {
            transparent || sticker ->
                Triple(
                    CompressFormat.PNG,
                    "png",
                    100
                )
            lower == "png" -> Triple(CompressFormat.PNG, "png", 100)
            lower == "webp" -> Triple(webpCompressFormat(), "webp", 92)
            lower == "jpg" || lower == "jpeg" ->
                Triple(
                    CompressFormat.JPEG,
                    lower,
                    94
                )
            else ->
                Triple(
                    CompressFormat.JPEG,
                    "jpg",
                    94
                )
        }
    // The source is replaced only if the chosen extension matches its lowercase extension.
    // Example: "photo.JPG" gives "jpg", so it can be overwritten. A HEIC source, or a JPEG saved
    // as transparent, goes to a new "_edited" file instead.
    val writesOriginal =
        overwrite && !sticker && extension == lower
    val output =
        when {
            sticker -> createUniqueFile(source, "_sticker", "png")
            writesOriginal -> source
            else -> createUniqueFile(source, "_edited", extension)
        }
    // Metadata is read from the source before any write, so it survives even when the output is
    // the source file itself.
    val metadata =
        if (format == CompressFormat.JPEG && keepExif) readExifTags(source) else emptyMap()
    val directory =
        output.parentFile
            ?: error("The destination folder is unavailable.")
    // Encode into a hidden temporary file first, then move it into place.
    val temporary =
        File(directory, ".${output.name}.sampleapp_tmp")
    // The encoded data is synced to disk before the rename. Either the rename succeeds or the copy
    // fallback replaces the output and deletes the temporary file.
    try {
        temporary.outputStream().use { stream ->
            check(bitmap.compress(format, quality, stream)) {
                "The image encoder failed."
            }
            stream.fd.sync()
        }
        if (format == CompressFormat.JPEG) {
            // EXIF is written into the temporary file, so the file that appears at output already
            // carries its metadata.
            writeExifTags(temporary, metadata, bitmap.width, bitmap.height)
        }
        if (!temporary.renameTo(output)) {
            temporary.copyTo(output, overwrite = true)
            check(temporary.delete()) {
                "The image was saved, but its temporary file could not be removed."
            }
        }
        return FileReplaceResult(output, writesOriginal)
    } catch (throwable: Throwable) {
        // Any failure removes the partial temporary file. The exception is then rethrown for the
        // caller to report.
        temporary.delete()
        throw throwable
    }
}

/**
 * Reads the tags listed in EXIF_COPY_TAGS from the source, drops missing and blank values, and
 * returns an empty map if the file can't be read.
 */
private fun readExifTags(source: File): Map<String, String> {
    return runCatching {
        val exif = ExifInterface(source.absolutePath)
        EXIF_COPY_TAGS.mapNotNull { tag ->
            exif.getAttribute(tag)?.takeIf { it.isNotBlank() }?.let { tag to it }
        }.toMap()
    }.getOrDefault(emptyMap())
}

/**
 * Writes the copied tags, sets orientation to normal and records the bitmap's pixel dimensions.
 * Failures are swallowed, so the image stays saved but may lack metadata.
 */
private fun writeExifTags(
    file: File,
    tags: Map<String, String>,
    width: Int,
    height: Int
) {
    runCatching {
        val exif = ExifInterface(file.absolutePath)
        tags.forEach(exif::setAttribute)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
        exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, width.toString())
        exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, height.toString())
        exif.saveAttributes()
    }
}

/**
 * API level 30 and later uses the explicit lossy WebP encoder; older releases use the deprecated
 * WEBP constant.
 */
@Suppress("DEPRECATION")
private fun webpCompressFormat(): CompressFormat =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        CompressFormat.WEBP_LOSSY
    } else {
        CompressFormat.WEBP
    }
