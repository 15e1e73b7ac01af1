/*
 * Shows the first page of a PDF in Compose. PdfToolPreview renders it off the main thread through
 * renderFirstPage and draws the bitmap in a card, drawing nothing until a bitmap arrives.
 * renderFirstPage opens the Uri read-only and rasterizes page 0 at the requested width.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The first page of the picked PDF, shown under the pick button of the PDF tools. */
@Composable
fun PdfToolPreview(uri: Uri, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The render restarts whenever uri changes, and the value stays null while rendering or after
    // a failed render.
    val page by produceState<Bitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) { renderFirstPage(context, uri, 720) }
    }
    // With no bitmap the composable returns early, so not even the card is drawn.
    val bitmap = page ?: return
    Surface(
        modifier = modifier.fillMaxWidth().heightIn(max = 280.dp),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Image(bitmap.asImageBitmap(), contentDescription = null)
    }
}

/** Page 1 of the PDF at [uri], [width] pixels wide; null when it can't be rendered. */
fun renderFirstPage(context: Context, uri: Uri, width: Int): Bitmap? = runCatching {
    // A null descriptor, a zero-page file or any thrown exception all end as null through
    // runCatching.
    context.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
        PdfRenderer(fd).use { renderer ->
            if (renderer.pageCount == 0) return@use null
            // The next line keeps the page aspect: a 612×792 page at width 720 gives a height of
            // 931.
            renderer.openPage(0).use { page ->
                val height = (width.toFloat() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                    // The white fill comes first, so areas the page leaves unpainted show white
                    // rather than transparent.
                    it.eraseColor(Color.WHITE)
                    page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
}.getOrNull()
