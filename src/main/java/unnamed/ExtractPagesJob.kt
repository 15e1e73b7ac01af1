package unnamed

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument

/** Keep only the selected 0-based pages → a new PDF. Returns the new page count. */
suspend fun extractPages(context: Context, input: Uri, output: Uri, selected: List<Int>): Result<Int> =
    runCatching {
        PdfTools.loadDocument(context, input).use { source ->
            PDDocument().use { out ->
                // Pages are imported in the order given; out-of-range indices are skipped.
                val n = source.numberOfPages
                // Duplicate indices import the same page again, so it appears twice in the output.
                selected.filter { it in 0 until n }.forEach { out.importPage(source.getPage(it)) }
                if (out.numberOfPages <= 0) throw IllegalArgumentException("No valid pages selected.")
                // Saved inside the source's use block, because imported pages can still read
                // resources from the source.
                PdfTools.saveDocument(context, out, output)
                out.numberOfPages
            }
        }
    }
