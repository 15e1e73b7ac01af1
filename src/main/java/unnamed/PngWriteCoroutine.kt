/*
 * Writes an enhanced result's bitmap as PNG to a content URI, blocking the calling thread;
 * SaveCoroutine runs it on Dispatchers.IO.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.OutputStream

class PngWriteCoroutine(
    private val context: Context,
    private val uri: Uri,
    private val enhancedImage: EnhancedResult,
) {
    private fun openOutputStream(context: Context, uri: Uri): OutputStream? {
        return context.contentResolver.openOutputStream(uri, "w")
    }

    fun run() {
        val stream = openOutputStream(context, uri)
        if (stream == null) {
            error("The output document could not be opened.")
        }
        stream.use {
            // use closes the stream whether compress succeeds, returns false or throws. PNG is
            // lossless, so the quality value 100 is ignored.
            if (!enhancedImage.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) {
                error("PNG encoding failed.")
            }
        }
    }
}
