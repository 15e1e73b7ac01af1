/*
 * Renders every page of a PDF to a PNG or JPEG bitmap, writes each bitmap as a new file in an
 * output tree, and returns how many files were written. The file descriptor and the PdfRenderer
 * are opened once and closed by use. Pages are opened, and their bitmaps freed, one at a time.
 * Failures come back as a failed Result, except cancellation, which is rethrown.
 */
package unnamed

import unnamed.PdfTools.loadDocument
import unnamed.PdfTools.saveDocument
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CoroutineScope.pdfToImagesCoroutine(
    context: Context,
    inputUri: Uri,
    scale: Float,
    asPng: Boolean,
    onProgress: (Int, Int) -> Unit,
    baseName: String,
    outputTreeUri: Uri
): Result<Int> = runCatching {
    val resolver = context.contentResolver
    val pfd = resolver.openFileDescriptor(inputUri, "r")
        ?: error("Can't open the PDF.")
    pfd.use { pd ->
        PdfRenderer(pd).use { renderer ->
            val total = renderer.pageCount
            // Scale is clamped, so 0.5 becomes 1 and 6 becomes 4; a page 612 points wide at scale
            // 2 gives a bitmap 1224 pixels wide.
            val factor = scale.coerceIn(1f, 4f)
            val ext = if (asPng) "png" else "jpg"
            val mime = if (asPng) "image/png" else "image/jpeg"
            var exported = 0

            for (i in 0 until total) {
                // Cancellation is checked before each page, so a cancel takes effect between pages
                // and never partway through one.
                coroutineContext.ensureActive()
                renderer.openPage(i).use { page ->
                    val bitmap = Bitmap.createBitmap(
                        (page.width * factor).toInt().coerceAtLeast(1),
                        (page.height * factor).toInt().coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888
                    )
                    // The bitmap is filled white first because the renderer draws on top of it,
                    // and any area the page does not paint would otherwise stay transparent.
                    Canvas(bitmap).drawColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                    // Page numbers are one-based and zero-padded, so base "scan", index 0 and PNG
                    // give scan_001.png.
                    val fileName = "%s_%03d.%s".format(baseName, i + 1, ext)
                    val outUri = PdfTools.createDocument(context, outputTreeUri, fileName, mime)
                        ?: error("Can't create output file.")
                    // A missing output stream skips the write and the page is not counted
                    val written = resolver.openOutputStream(outUri)?.use { os ->
                        bitmap.compress(if (asPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 92, os)
                    } ?: false
                    bitmap.recycle()

                    if (written) exported++
                }
                // Progress counts every page handled, including pages whose write was skipped, so
                // it can run ahead of the exported total.
                onProgress(i + 1, total)
            }
            exported
        }
    }
}.onFailure { if (it is CancellationException) throw it }
