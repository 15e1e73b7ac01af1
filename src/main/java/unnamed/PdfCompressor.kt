package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.cos.COSStream
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.IdentityHashMap

/**
 * On-device PDF compression using PdfBox-Android.
 *
 * Only raster images are touched — vector paths and text are kept untouched.
 * Each image XObject is decoded to a bitmap, optionally downscaled, and then
 * re-emitted as JPEG. If the encoded result is not smaller than the original
 * stream (e.g. a tiny image where JPEG headers cost more than the savings), the
 * original is kept.
 *
 * FORM xobjects can nest other form xobjects (which can nest images). We walk
 * page resources directly and recurse into form resources, collecting them into
 * a flat list; the recursion is depth-bounded.
 */
object PdfCompressor {
    suspend fun compress(
        context: Context,
        input: Uri,
        output: Uri,
        level: CompressionQuality,
        onProgress: (current: Int, total: Int) -> Unit,
    ): Result<PdfCompressionReport> = withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver

            // Copy the (possibly content://) source into a private temp file so
            // PdfBox can read it and so we don't hold an open resolver stream
            // through a long save().
            val inputFile = File.createTempFile("fylo-pdf-in", ".pdf", context.cacheDir)
            val outputFile = File.createTempFile("fylo-pdf-out", ".pdf", context.cacheDir)
            try {
                resolver.openInputStream(input)?.use { src ->
                    inputFile.outputStream().use { dst -> src.copyTo(dst) }
                } ?: error("Can't open the PDF.")
                val originalSize = inputFile.length()

                // The whole document is held in main memory, with no scratch file.
                val report = PDDocument.load(inputFile, MemoryUsageSetting.setupMainMemoryOnly()).use { document ->
                    if (document.isEncrypted) document.setAllSecurityToBeRemoved(true)

                    // Phase 1 — count unique image objects for progress + the image total.
                    val total = countImages(document)
                    onProgress(0, total)

                    var done = 0
                    var compressed = 0
                    var kept = 0
                    // PDImageXObject wrappers are not stable per COSStream, so dedup by
                    // the underlying COSStream (identity) and re-point later aliases at
                    // the processed object. containsKey + get keeps a null value (image
                    // left as is) distinct from an image not seen yet.
                    val handled = IdentityHashMap<COSStream, PDImageXObject?>()

                    for (resources in listResources(document)) {
                        // Snapshot the names, because put() rewrites this dictionary during the
                        // loop.
                        for (name in resources.xObjectNames.toList()) {
                            coroutineContext.ensureActive()
                            val image = runCatching { resources.getXObject(name) as? PDImageXObject }.getOrNull()
                                ?: continue
                            val key = image.cosObject
                            if (handled.containsKey(key)) {
                                // Shared image: re-point this alias at the processed object
                                // (or keep the original when it wasn't worth re-encoding).
                                handled[key]?.let { resources.put(name, it) }
                                continue
                            }

                            val encoded = compressImage(document, image, level)
                            // A null is stored too, so later aliases keep their original and are
                            // not counted again.
                            handled[key] = encoded
                            if (encoded != null) {
                                resources.put(name, encoded)
                                // A dictionary listed again now names the new stream, so it is
                                // recorded as already handled too.
                                handled[encoded.cosObject] = encoded
                                compressed++
                            } else {
                                kept++
                            }
                            // Only first occurrences are counted, so done ends at the same total
                            // that countImages reports.
                            done++
                            onProgress(done, total)
                        }
                    }

                    // Save to the private temp file first. The report reads its size, and the
                    // destination is written only after the document is closed.
                    outputFile.outputStream().use { document.save(it) }
                    PdfCompressionReport(
                        originalBytes = originalSize,
                        resultBytes = outputFile.length(),
                        imagesFound = total,
                        imagesRecompressed = compressed,
                        imagesSkipped = kept,
                    )
                }

                // Stream the compressed file to the (resolver-owned) destination.
                resolver.openOutputStream(output)?.use { dst ->
                    outputFile.inputStream().use { src -> src.copyTo(dst) }
                } ?: error("Can't write the output PDF.")

                report
            } finally {
                // Both temp files are removed on success and on failure.
                inputFile.delete()
                outputFile.delete()
            }
        }
    }

    /** Flatten every resource dictionary reachable from pages + nested form xobjects. */
    private fun listResources(document: PDDocument): List<PDResources> {
        val out = ArrayList<PDResources>()
        for (page in document.pages) {
            val pageRes = page.resources ?: continue
            out.add(pageRes)
            collectFormResources(pageRes, 0, out)
        }
        return out
    }

    /** Recurse into nested FORM xobjects, depth-bounded to avoid cycles. */
    private fun collectFormResources(
        resources: PDResources,
        depth: Int,
        sink: MutableList<PDResources>,
    ) {
        // Depth 12 stops a form that references itself, directly or through another form, from
        // recursing forever. A form shared by several pages is still listed once per reference;
        // the identity map in compress() makes repeats harmless.
        if (depth >= 12) return
        // Snapshot for the same reason as in compress(), since the dictionary may be changed
        // later.
        for (name in resources.xObjectNames.toList()) {
            val xobject = runCatching { resources.getXObject(name) }.getOrNull()
            if (xobject is PDFormXObject) {
                val inner = xobject.resources ?: continue
                sink.add(inner)
                collectFormResources(inner, depth + 1, sink)
            }
        }
    }

    private fun countImages(document: PDDocument): Int {
        val seen = IdentityHashMap<COSStream, Boolean>()
        for (resources in listResources(document)) {
            for (name in resources.xObjectNames.toList()) {
                val image = runCatching { resources.getXObject(name) as? PDImageXObject }.getOrNull() ?: continue
                seen[image.cosObject] = true
            }
        }
        return seen.size
    }

    /**
     * Decode the image to a bitmap, downscale to [CompressionQuality.maxEdgePx],
     * encode as JPEG at the level's quality, and wrap back as a fresh
     * PDImageXObject. Returns null when the image can't be converted or when
     * the re-encoded byte size is not smaller (so the original is preserved).
     */
    private fun compressImage(
        document: PDDocument,
        image: PDImageXObject,
        level: CompressionQuality,
    ): PDImageXObject? {
        // Stencil and 1-bit images can't be JPEG-encoded; masked images are left
        // untouched to avoid breaking transparency.
        if (runCatching { image.isStencil }.getOrDefault(true)) return null
        if (runCatching { image.softMask != null || image.mask != null }.getOrDefault(true)) return null
        if (runCatching { image.bitsPerComponent <= 1 }.getOrDefault(false)) return null

        val srcWidth = image.width
        val srcHeight = image.height
        if (srcWidth <= 0 || srcHeight <= 0) return null
        // Already tiny → JPEG overhead exceeds any saving.
        if (srcWidth * srcHeight < 64 * 64) return null

        // Skip images whose compressed stream is already tiny.
        val existingLength = streamLength(image)
        // A length of 0 means "unknown" (see streamLength), so only known lengths from 1 to 16383
        // bytes are skipped here.
        if (existingLength in 1 until 16 * 1024) return null

        val srcBitmap: Bitmap = runCatching { image.image }.getOrNull() ?: return null
        val scaled = scaleBitmap(srcBitmap, level.maxEdgePx)
        try {
            val jpegBytes = ByteArrayOutputStream()
            val ok = scaled.compress(Bitmap.CompressFormat.JPEG, level.quality, jpegBytes)
            if (!ok) return null
            // Don't replace if the JPEG ends up at least as large as the original.
            if (existingLength > 0 && jpegBytes.size() >= existingLength) return null
            // Quality is on a 0..100 scale for Bitmap.compress but 0..1 here, so 75 becomes 0.75.
            return runCatching { JPEGFactory.createFromImage(document, scaled, level.quality / 100f) }.getOrNull()
        } finally {
            // scaleBitmap can return the same bitmap, so this check keeps it from being recycled
            // twice.
            if (scaled !== srcBitmap) scaled.recycle()
            srcBitmap.recycle()
        }
    }

    private fun scaleBitmap(bitmap: Bitmap, maxEdgePx: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val longEdge = maxOf(w, h)
        if (longEdge <= maxEdgePx) return bitmap
        val ratio = maxEdgePx.toFloat() / longEdge
        // For example, 4000x3000 with maxEdgePx 2000 gives ratio 0.5 and 2000x1500. A 10000x3
        // strip gives 0.6 for the short edge, which truncates to 0 and is raised to 1.
        val nw = (w * ratio).toInt().coerceAtLeast(1)
        val nh = (h * ratio).toInt().coerceAtLeast(1)
        // If scaling fails, the unscaled bitmap is encoded instead.
        return runCatching { Bitmap.createScaledBitmap(bitmap, nw, nh, true) }.getOrDefault(bitmap)
    }

    private fun streamLength(image: PDImageXObject): Long {
        val declared = runCatching { image.cosObject.getLong(COSName.LENGTH) }.getOrDefault(-1L)
        if (declared > 0) return declared
        return runCatching {
            // Raw bytes are read before filters are decoded, so this is the encoded size,
            // comparable to the JPEG size.
            image.cosObject.createRawInputStream().use { stream ->
                var total = 0L
                val buf = ByteArray(8192)
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    total += n
                }
                total
            }
        }.getOrDefault(0L)
    }
}
