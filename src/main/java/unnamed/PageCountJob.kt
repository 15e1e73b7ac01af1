package unnamed

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument

/** Number of pages in a PDF (0 if it can't be read). */
suspend fun pageCount(context: Context, input: Uri): Int = runCatching {
    // Zero also means unopenable or unparsable, not only empty.
    context.contentResolver.openInputStream(input)?.use { PDDocument.load(it).use(PDDocument::getNumberOfPages) } ?: 0
}.getOrDefault(0)
