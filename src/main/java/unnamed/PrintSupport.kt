/*
 * Prints a single image. printFromPath decodes the file at reduced size, picks a landscape or
 * portrait page from the image's sides and hands an adapter to the system PrintManager. The
 * adapter reports a one-page photo document on layout and remembers the attributes it was given.
 * On write it draws the bitmap centred and scaled to fit the page's content area into a PDF for
 * the print service.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream

/** Prints an image through the system print service, scaled to fit one page. */
object PrintSupport {

    /**
     * Names are checked by extension only, ignoring case.
     */
    private val printableExtensions = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif", "heic", "heif")

    /**
     * A name without a dot gives an empty extension and is not printable.
     */
    fun isPrintable(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in printableExtensions

    fun printFromPath(context: Context, path: String, name: String) {
        // Returns without printing when the print service or the decoded image is unavailable.
        val manager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return
        val bitmap = BitmapDecoder.decodeSampled(path, maxDimension = 3000) ?: return
        // Images wider than tall ask for a landscape page, and square ones count as portrait.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(
                if (bitmap.width > bitmap.height) PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE
                else PrintAttributes.MediaSize.UNKNOWN_PORTRAIT
            )
            .build()
        manager.print(name, ImagePrintAdapter(context, bitmap, name), attributes)
    }

    private class ImagePrintAdapter(
        private val context: Context,
        private val bitmap: Bitmap,
        private val name: String,
    ) : PrintDocumentAdapter() {
        private var attributes: PrintAttributes? = null

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) {
            // Stored before the cancel check, so onWrite always uses the latest layout's
            // attributes.
            attributes = newAttributes
            if (cancellationSignal?.isCanceled == true) {
                callback.onLayoutCancelled()
                return
            }
            val info = PrintDocumentInfo.Builder(name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(1)
                .build()
            // The layout is reported as changed only when the new attributes differ from the old
            // ones.
            callback.onLayoutFinished(info, newAttributes != oldAttributes)
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback,
        ) {
            // With no layout there are no attributes, and the write fails at once.
            val document = PrintedPdfDocument(context, attributes ?: return callback.onWriteFailed(null))
            try {
                val page = document.startPage(0)
                val content = page.info.contentRect
                // The smaller ratio makes the whole image fit: a 3000×2000 bitmap on a 600×800
                // content area scales by 0.2 to 600×400 and is then centred 200 points below the
                // content's top.
                val scale = minOf(content.width() / bitmap.width.toFloat(), content.height() / bitmap.height.toFloat())
                val width = bitmap.width * scale
                val height = bitmap.height * scale
                val left = content.left + (content.width() - width) / 2f
                val top = content.top + (content.height() - height) / 2f
                // A null source rectangle draws the whole bitmap into the destination.
                page.canvas.drawBitmap(bitmap, null, RectF(left, top, left + width, top + height), null)
                document.finishPage(page)
                FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
                // The single written page is reported as all pages.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                // Any failure while drawing or writing is reported with its message.
                callback.onWriteFailed(e.message)
            } finally {
                // Closing in finally releases the PDF document on every path.
                document.close()
            }
        }
    }
}
