package unnamed

import android.content.Context
import android.graphics.Matrix
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import java.io.Writer

/** Loads PDFBox's fonts and resources; repeated calls are cheap. */
fun initPdfBox(context: Context) {
    if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(context.applicationContext)
}

/** PDFBox keeps up to 32 MiB of a document in memory and spills the rest to temporary files. */
fun pdfBoxMemoryUsage(): MemoryUsageSetting = MemoryUsageSetting.setupMixed(32L * 1024 * 1024)

/**
 * Maps a page of [pageWidth] by [pageHeight] units onto a [bitmapWidth] by [bitmapHeight] bitmap,
 * turned [rotation] quarter turns clockwise.
 */
fun pageMatrix(pageWidth: Float, pageHeight: Float, bitmapWidth: Float, bitmapHeight: Float, rotation: Int): Matrix =
    Matrix().apply {
        when (rotation % 4) {
            1 -> {
                postScale(bitmapHeight / pageWidth, bitmapWidth / pageHeight)
                postRotate(90f)
                postTranslate(bitmapWidth, 0f)
            }
            2 -> {
                postScale(bitmapWidth / pageWidth, bitmapHeight / pageHeight)
                postRotate(180f)
                postTranslate(bitmapWidth, bitmapHeight)
            }
            3 -> {
                postScale(bitmapHeight / pageWidth, bitmapWidth / pageHeight)
                postRotate(270f)
                postTranslate(0f, bitmapHeight)
            }
            else -> postScale(bitmapWidth / pageWidth, bitmapHeight / pageHeight)
        }
    }

/** A Writer that drops what it is given; text extraction for search only needs the callbacks. */
object NullWriter : Writer() {
    override fun write(cbuf: CharArray, off: Int, len: Int) = Unit
    override fun flush() = Unit
    override fun close() = Unit
}
