/*
 * The PPTX viewer (route viewer_pptx/{path}): renders the deck to one HTML page through
 * PresentationRenderer and shows it in a WebView, as a scrolling list of slides or as a slide show.
 * The page runs only its own nonce-tagged script; its images are served from the .pptx package
 * (DocxPageClient), and links the deck's script reports through the FyloOffice bridge open in
 * another app.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.util.zip.ZipFile

/** Renders the .pptx at [path] to the slide page; null when it holds no slides that can be shown. */
internal fun renderPresentation(path: String, labels: Labels): RenderResult? =
    ZipFile(File(path)).use { zip -> PresentationRenderer(zip, labels, HashMap()).loadPresentation() }

@Composable
fun PptxViewerScreen(
    path: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onEdit: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val entry = remember(path) { fileItemFromPath(path) }
    val labels = remember { Labels() }
    var showing by rememberSaveable(path) { mutableStateOf(false) }
    val view = remember(path) { mutableStateOf<WebView?>(null) }
    val deck = rememberOfficePage(path, fallback = "This presentation could not be read.") {
        (renderPresentation(path, labels) ?: throw IllegalStateException("This presentation has no slides that can be shown.")).html
    }

    ViewerScaffold(
        title = entry.name,
        onBack = onBack,
        onShare = { FileUris.share(context, listOf(entry)) },
        onOpenWithSystemApp = { FileUris.openWithSystemApp(context, entry) },
        modifier = modifier,
        filePath = path,
        actions = {
            if (onEdit != null) {
                IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "Edit") }
            }
            if (deck.html != null) {
                IconButton(onClick = {
                    showing = !showing
                    view.value?.evaluateJavascript(if (showing) "window.fySetMode('show',0)" else "window.fySetMode('list',0)", null)
                }) {
                    Icon(
                        if (showing) Icons.Filled.ViewAgenda else Icons.Filled.PlayArrow,
                        contentDescription = if (showing) "All slides" else "Slide show",
                    )
                }
            }
        },
        content = {
            OfficePageState(deck, "Can't open this presentation", "Opening presentation…") { html ->
                OfficePageView(File(path), html, view, Modifier.fillMaxSize(), "FyloOffice") { SlideDeckBridge(it.context.applicationContext) }
            }
        },
    )
}

/** What the deck's script reports: only link clicks are acted on (http, https and mailto open in another app). */
private class SlideDeckBridge(private val context: Context) {
    @JavascriptInterface
    fun openLink(href: String) {
        val uri = Uri.parse(href)
        if (uri.scheme !in setOf("http", "https", "mailto")) return
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
