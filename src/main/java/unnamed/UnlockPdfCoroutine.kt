/*
 * Loads the PDF at uri with the password, marks all its security for removal and saves it to
 * outputUri; any exception, including a null input stream, yields a failed Result.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument

suspend fun unlockPdf(
    context: Context,
    uri: Uri,
    password: String,
    outputUri: Uri
) = runCatching {
    context.contentResolver.openInputStream(uri)?.use { stream ->
        PDDocument.load(stream, password).use { document ->
            document.setAllSecurityToBeRemoved(true)
            PdfTools.saveDocument(context, document, outputUri)
        }
    } ?: error("Can't open the PDF.")
}
