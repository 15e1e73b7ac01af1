/*
 * Implements the image tools' file operations, each public one a suspend function wrapped in io,
 * which moves the work to Dispatchers.IO and turns every thrown require or error message into a
 * failed Result. Single-image tools read the input with decode, transform the bitmap and write it
 * through save, which truncates the output and encodes it with encode. encode hands PNG, JPG and
 * WEBP to Bitmap.compress and BMP to its own writer. The contact-sheet and batch-compress tools
 * loop over many inputs, check for cancellation before each one and report progress as (done,
 * total) after each one, whether it worked or not. batchRename instead renames the picked folder's
 * image documents in place through DocumentsContract.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The image tools' operations. Each runs on Dispatchers.IO, reads the picked image through the
 * content resolver, and reports failure through Result.
 */
object ImageTools {

    /** What a batch compression did: files written, skipped (already smaller), failed, bytes saved. */
    data class BatchSummary(val written: Int, val skipped: Int, val failed: Int, val savedBytes: Long)

    /**
     * Also names batch-compressed outputs and supplies the MIME subtype for every format but JPG.
     */
    fun extension(format: ImageFormat): String = when (format) {
        ImageFormat.PNG -> "png"
        ImageFormat.JPG -> "jpg"
        ImageFormat.WEBP -> "webp"
        ImageFormat.BMP -> "bmp"
    }

    fun mimeType(format: ImageFormat): String = when (format) {
        ImageFormat.JPG -> "image/jpeg"
        else -> "image/" + extension(format)
    }

    /**
     * Fails with the same message when the resolver gives no stream and when BitmapFactory can't
     * decode the data, since a null from decodeStream also falls through to error.
     */
    fun decode(context: Context, uri: Uri): Bitmap =
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: error("Can't read that image.")

    /** Writes [bitmap] in [format]; [quality] (0..100) applies to JPG and WEBP. */
    fun encode(bitmap: Bitmap, format: ImageFormat, quality: Int, out: OutputStream) {
        // Bitmap.compress offers no BMP format, so BMP goes to writeBmp and quality is ignored.
        if (format == ImageFormat.BMP) return writeBmp(bitmap, out)
        // On API 30 and up WEBP uses the lossy constant, since the plain WEBP constant is
        // deprecated there.
        val compress = when (format) {
            ImageFormat.PNG -> Bitmap.CompressFormat.PNG
            ImageFormat.JPG -> Bitmap.CompressFormat.JPEG
            else -> if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY
                else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        }
        // JPEG has no alpha, so transparent areas are laid on white instead of turning black.
        val source = if (format == ImageFormat.JPG && bitmap.hasAlpha()) onWhite(bitmap) else bitmap
        // Quality is clamped, so 150 encodes as 100. A false return from compress becomes an
        // exception, which io reports as a failure.
        if (!source.compress(compress, quality.coerceIn(0, 100), out)) error("Couldn't encode the image.")
    }

    /**
     * Mode "wt" truncates an existing file, so a shorter new image leaves no trailing bytes from
     * the old one.
     */
    private fun save(context: Context, bitmap: Bitmap, output: Uri, format: ImageFormat, quality: Int) {
        context.contentResolver.openOutputStream(output, "wt")?.use { encode(bitmap, format, quality, it) }
            ?: error("Can't write the output file.")
    }

    /**
     * runCatching sits inside withContext, so every failure in block comes back as Result.failure
     * instead of being thrown to the caller.
     */
    private suspend fun <T> io(block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) { runCatching { block() } }

    suspend fun resize(context: Context, input: Uri, output: Uri, format: ImageFormat, quality: Int, width: Int, height: Int) = io {
        val source = decode(context, input)
        // One side left at 0 keeps the aspect ratio from the other.
        val w = if (width > 0) width else if (height > 0) (source.width.toLong() * height / source.height).toInt() else 0
        // Example: a 4000×3000 source with width 800 and height 0 gives w 800 and h 3000·800/4000
        // = 600. Long arithmetic keeps the product from overflowing Int.
        val h = if (height > 0) height else if (width > 0) (source.height.toLong() * width / source.width).toInt() else 0
        // This fails when both sides are 0 or less, and also when a computed side rounds down to
        // 0: width 1 on a 1000×10 image gives h 0.
        require(w > 0 && h > 0) { "Enter a width or a height." }
        val scaled = Bitmap.createScaledBitmap(source, w, h, true)
        save(context, scaled, output, format, quality)
        // The Result carries the pixel size that was written.
        scaled.width to scaled.height
    }

    /** Crops to the fractions [left], [top], [right], [bottom] (0..1) of the image. */
    suspend fun crop(context: Context, input: Uri, output: Uri, format: ImageFormat, quality: Int, left: Float, top: Float, right: Float, bottom: Float) = io {
        val source = decode(context, input)
        // Edges may arrive in either order and are clamped to 0..1 before scaling. Example: left
        // 0.75 and right 0.25 on a 1000 px wide image give x0 250 and x1 750.
        val x0 = (minOf(left, right).coerceIn(0f, 1f) * source.width).roundToInt()
        val y0 = (minOf(top, bottom).coerceIn(0f, 1f) * source.height).roundToInt()
        val x1 = (max(left, right).coerceIn(0f, 1f) * source.width).roundToInt()
        val y1 = (max(top, bottom).coerceIn(0f, 1f) * source.height).roundToInt()
        // An area that is empty after rounding fails here with a readable message, before
        // createBitmap is called.
        require(x1 - x0 > 0 && y1 - y0 > 0) { "The crop area is empty." }
        val cropped = Bitmap.createBitmap(source, x0, y0, x1 - x0, y1 - y0)
        save(context, cropped, output, format, quality)
        cropped.width to cropped.height
    }

    /** The image converter: the picked image written again in [format]. */
    suspend fun convert(context: Context, input: Uri, output: Uri, format: ImageFormat, quality: Int) = io {
        // The output format comes only from format, never from the input file.
        save(context, decode(context, input), output, format, quality)
    }

    /** Re-encodes the pixels alone, so EXIF, GPS and other metadata are not carried over. */
    suspend fun removeMetadata(context: Context, input: Uri, output: Uri, format: ImageFormat, quality: Int) = io {
        save(context, decode(context, input), output, format, quality)
    }

    suspend fun upscale(context: Context, input: Uri, output: Uri, format: ImageFormat, quality: Int, scale: Int) = io {
        // The scale is checked before decoding, so a bad scale fails without reading the file. 3×
        // of 500×400 gives 1500×1200.
        require(scale in 2..8) { "Pick a scale of 2× to 8×." }
        val source = decode(context, input)
        val scaled = Bitmap.createScaledBitmap(source, source.width * scale, source.height * scale, true)
        save(context, scaled, output, format, quality)
        scaled.width to scaled.height
    }

    /** Draws [text] across the lower right corner at [opacity] percent. */
    suspend fun watermark(context: Context, input: Uri, output: Uri, format: ImageFormat, quality: Int, text: String, opacity: Int) = io {
        require(text.isNotBlank()) { "Enter watermark text." }
        // Canvas needs a mutable bitmap, so the decoded pixels are copied into a mutable ARGB_8888
        // bitmap before drawing.
        val bitmap = decode(context, input).copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // Opacity is clamped first; 50 gives alpha 12750/100 = 127 by integer division.
            alpha = (opacity.coerceIn(0, 100) * 255 / 100)
            // Text size follows the image width: a 1600 px wide image gets 100 px text and a
            // shadow radius of about 8.3 px.
            textSize = bitmap.width / 16f
            setShadowLayer(textSize / 12f, 0f, 0f, Color.BLACK)
        }
        val margin = paint.textSize / 2f
        // The y argument is the text baseline, so the text sits half a text size above the bottom
        // edge, with its measured width plus the same margin inset from the right edge.
        Canvas(bitmap).drawText(text, bitmap.width - paint.measureText(text) - margin, bitmap.height - margin, paint)
        save(context, bitmap, output, format, quality)
    }

    /** A Windows icon holding the image at 16, 32, 48, 64, 128 and 256 px, each as PNG. */
    suspend fun saveIcon(context: Context, input: Uri, output: Uri) = io {
        val source = decode(context, input)
        val sizes = listOf(16, 32, 48, 64, 128, 256)
        // Each entry is a size×size square scaled from the whole source, whatever the source's
        // aspect ratio.
        val images = sizes.map { size ->
            ByteArrayOutputStream().also { Bitmap.createScaledBitmap(source, size, size, true).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
        // The ICO header is 6 bytes (reserved 0, type 1 for icon, image count), followed by one
        // 16-byte little-endian directory entry per size. With six sizes that is 102 bytes.
        val header = ByteBuffer.allocate(6 + 16 * sizes.size).order(ByteOrder.LITTLE_ENDIAN)
        header.putShort(0).putShort(1).putShort(sizes.size.toShort())
        // PNG data follows the directory directly, so the first offset is 102 and each later
        // offset adds the previous image's length.
        var offset = header.capacity()
        sizes.forEachIndexed { i, size ->
            // A width or height of 256 is stored as 0.
            header.put((size % 256).toByte()).put((size % 256).toByte()).put(0).put(0)
            // Planes 1 and 32 bits per pixel come next, then the PNG's byte length and its offset
            // in the file.
            header.putShort(1).putShort(32).putInt(images[i].size).putInt(offset)
            offset += images[i].size
        }
        // The icon is raw bytes rather than one bitmap to encode, so it is written through the
        // resolver directly instead of through save.
        context.contentResolver.openOutputStream(output, "wt")?.use { out ->
            out.write(header.array()); images.forEach { out.write(it) }
        } ?: error("Can't write the output file.")
    }

    /** The images as a grid of [columns] columns (0 picks a near-square grid) of 256 px cells. */
    suspend fun contactSheet(context: Context, inputs: List<Uri>, output: Uri, format: ImageFormat, quality: Int, columns: Int, onProgress: (Int, Int) -> Unit) = io {
        require(inputs.isNotEmpty()) { "Pick some images." }
        // Example: 10 images with columns 0 give ceil(√10) = 4 columns and (10 + 3) / 4 = 3 rows.
        val cols = if (columns > 0) columns else ceil(sqrt(inputs.size.toDouble())).toInt()
        val rows = (inputs.size + cols - 1) / cols
        val cell = 256
        val gap = 8
        // Each cell takes 256 px plus an 8 px gap, with one extra gap at the far edges, so 4×3
        // cells give a 1064×800 sheet.
        val sheet = Bitmap.createBitmap(cols * (cell + gap) + gap, rows * (cell + gap) + gap, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(sheet).apply { drawColor(Color.WHITE) }
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        inputs.forEachIndexed { i, uri ->
            coroutineContextEnsureActive()
            // An unreadable image leaves its cell white instead of failing the whole sheet.
            runCatching { decode(context, uri) }.getOrNull()?.let { image ->
                val s = minOf(cell.toFloat() / image.width, cell.toFloat() / image.height)
                val w = (image.width * s).toInt(); val h = (image.height * s).toInt()
                val x = gap + (i % cols) * (cell + gap) + (cell - w) / 2
                val y = gap + (i / cols) * (cell + gap) + (cell - h) / 2
                canvas.drawBitmap(image, null, Rect(x, y, x + w, y + h), paint)
                // Recycling right after drawing means only one decoded input is held alongside the
                // sheet at any time.
                image.recycle()
            }
            // Progress is reported for unreadable inputs too, so the count reaches the total once
            // the loop ends.
            onProgress(i + 1, inputs.size)
        }
        save(context, sheet, output, format, quality)
    }

    /**
     * Writes each image, scaled to at most [maxDim] px on its long edge (0 keeps the size), into
     * the folder [destTree] as name + [suffix]. An output that isn't smaller than its source is
     * deleted again and counted as skipped.
     */
    suspend fun batchCompress(
        context: Context,
        uris: List<Uri>,
        destTree: Uri,
        format: ImageFormat,
        quality: Int,
        maxDim: Int,
        suffix: String,
        onProgress: (Int, Int) -> Unit,
    ) = io {
        var written = 0; var skipped = 0; var failed = 0; var saved = 0L
        uris.forEachIndexed { i, uri ->
            coroutineContextEnsureActive()
            // A failure on one image, such as a decode or file-creation error, is counted and the
            // loop moves on to the next image.
            runCatching {
                val source = decode(context, uri)
                val long = max(source.width, source.height)
                // Only images whose long edge exceeds maxDim are scaled; maxDim 0 or a larger
                // value keeps the source. Example: 4000×3000 with maxDim 1280 gives s 0.32 and
                // 1280×960.
                val bitmap = if (maxDim in 1 until long) {
                    val s = maxDim.toFloat() / long
                    // coerceAtLeast(1) keeps a very thin image from rounding a side to zero.
                    Bitmap.createScaledBitmap(source, (source.width * s).roundToInt().coerceAtLeast(1), (source.height * s).roundToInt().coerceAtLeast(1), true)
                } else source
                // The image is encoded in memory first, so its size can be compared before any
                // output file is created.
                val bytes = ByteArrayOutputStream().also { encode(bitmap, format, quality, it) }.toByteArray()
                val original = sizeOf(context, uri)
                // An unknown source size (-1 or 0) never counts as skipped, but a known size no
                // larger than the new bytes does. The return leaves runCatching only, so progress
                // is still reported.
                if (original in 1..bytes.size.toLong()) { skipped++; return@runCatching }
                // Example: photo.png with suffix _small and format JPG becomes photo_small.jpg; a
                // file with no display name becomes image_small.jpg.
                val base = (resolveDisplayName(context, uri) ?: "image").substringBeforeLast('.')
                val out = PdfTools.createDocument(context, destTree, "$base$suffix.${extension(format)}", mimeType(format))
                    ?: error("Can't create the output file.")
                context.contentResolver.openOutputStream(out)?.use { it.write(bytes) } ?: error("Can't write the output file.")
                // Saved bytes are added only when the source size is known.
                written++
                if (original > 0) saved += original - bytes.size
            }.onFailure { failed++ }
            onProgress(i + 1, uris.size)
        }
        BatchSummary(written, skipped, failed, saved)
    }

    /**
     * Renames the images in the folder [destTree], in name order, to base + number: numbers start
     * at [start] and are [digits] digits wide ("holiday_001.jpg"). Returns how many were renamed.
     */
    suspend fun batchRename(context: Context, destTree: Uri, base: String, start: Int, digits: Int) = io {
        require(base.isNotBlank()) { "Enter a name." }
        val resolver = context.contentResolver
        // Lists the direct children of the picked tree's root document.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(destTree, DocumentsContract.getTreeDocumentId(destTree))
        val images = ArrayList<Pair<String, String>>()
        // The columns are requested as id, name, MIME type, which the getString indexes 0, 1 and 2
        // rely on. Only rows whose type starts with image/ are kept.
        resolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE), null, null, null)?.use { c ->
            while (c.moveToNext()) if (c.getString(2)?.startsWith("image/") == true) images += c.getString(0) to c.getString(1)
        }
        // Counts only final renames that return a document. Images are numbered in
        // case-insensitive name order.
        var renamed = 0
        // Each image first takes a passing name, so a new name never meets an image not yet renamed.
        images.sortedBy { it.second.lowercase() }.mapIndexed { i, (id, name) ->
            val doc = DocumentsContract.buildDocumentUriUsingTree(destTree, id)
            // Example: a.jpg, third in name order, first becomes renaming_2_a.jpg. When
            // renameDocument returns null, the old URI is kept for the second pass.
            name to (DocumentsContract.renameDocument(resolver, doc, "renaming_${i}_$name") ?: doc)
        }.forEachIndexed { i, (name, doc) ->
            val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
            // Digits are clamped to 1..9 and only pad: start 7 with 3 digits gives 007, while 1000
            // keeps all its digits. The extension comes from the original name, with a dot only
            // when the name had one.
            val number = (start + i).toString().padStart(digits.coerceIn(1, 9), '0')
            if (DocumentsContract.renameDocument(resolver, doc, "${base.trim()}_$number$ext") != null) renamed++
        }
        renamed
    }

    /**
     * Throws CancellationException once the calling coroutine is cancelled, so a batch loop stops
     * before its next image.
     */
    private suspend fun coroutineContextEnsureActive() = kotlin.coroutines.coroutineContext.ensureActive()

    /**
     * -1 means unknown: no descriptor was returned or opening it failed. AssetFileDescriptor can
     * also report an unknown length as -1.
     */
    private fun sizeOf(context: Context, uri: Uri): Long = runCatching {
        context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
    }.getOrDefault(-1L)

    /**
     * Semi-transparent pixels are blended onto opaque white before JPEG drops the alpha channel.
     */
    private fun onWhite(bitmap: Bitmap): Bitmap =
        Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).apply { drawColor(Color.WHITE); drawBitmap(bitmap, 0f, 0f, null) }
        }

    /** 24-bit uncompressed BMP, rows bottom-up and padded to four bytes. */
    private fun writeBmp(bitmap: Bitmap, out: OutputStream) {
        val w = bitmap.width; val h = bitmap.height
        // Rows of 3-byte pixels are rounded up to a multiple of four bytes; width 5 needs 15 bytes
        // and gets 16.
        val rowSize = (w * 3 + 3) / 4 * 4
        // 54 bytes is the 14-byte file header plus the 40-byte info header; the pixel rows follow.
        val buffer = ByteBuffer.allocate(54 + rowSize * h).order(ByteOrder.LITTLE_ENDIAN)
        // File header: the BM signature, the total file size, reserved 0, and the pixel data
        // offset 54.
        buffer.put('B'.code.toByte()).put('M'.code.toByte()).putInt(buffer.capacity()).putInt(0).putInt(54)
        // Info header: its size 40, the width, a positive height (rows stored bottom-up), 1 plane,
        // 24 bits, no compression, the image size, the two resolution fields, and 0 for both
        // colour counts.
        buffer.putInt(40).putInt(w).putInt(h).putShort(1).putShort(24).putInt(0).putInt(rowSize * h)
            .putInt(2835).putInt(2835).putInt(0).putInt(0)
        val pixels = IntArray(w)
        for (y in h - 1 downTo 0) {
            bitmap.getPixels(pixels, 0, w, 0, y, w, 1)
            // Each pixel is written as blue, green, red; alpha is not written.
            for (p in pixels) buffer.put((p and 0xff).toByte()).put((p shr 8 and 0xff).toByte()).put((p shr 16 and 0xff).toByte())
            // Zero bytes pad each row out to rowSize.
            repeat(rowSize - w * 3) { buffer.put(0) }
        }
        out.write(buffer.array())
    }
}
