/*
 * The DOCX viewer (route viewer_docx/{path}): renders the document to an HTML page through
 * RenderDocumentCoroutine (DocxTextExtractor -> DocxDocumentRenderer) and shows it in a WebView,
 * as pages or reflowed to the screen's width. The page runs only its own nonce-tagged script;
 * its images are served from the .docx package itself (ImageFiles), and links open in another app.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.WrapText
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DocxViewerScreen(
    path: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onEdit: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val entry = remember(path) { fileItemFromPath(path) }
    // Read by RenderDocumentCoroutine when it runs: reflow fits the text to the screen, editing
    // stays off in the viewer.
    val reflow = rememberSaveable(path) { mutableStateOf(false) }
    val editing = remember(path) { mutableStateOf(false) }
    val labels = remember { Labels() }
    val page = rememberOfficePage(path, reflow.value, fallback = "This document could not be read.") {
        RenderDocumentCoroutine(File(path), labels, reflow, editing)(this).html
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
            IconButton(onClick = { reflow.value = !reflow.value }) {
                Icon(
                    if (reflow.value) Icons.Filled.Description else Icons.AutoMirrored.Rounded.WrapText,
                    contentDescription = if (reflow.value) "Page layout" else "Fit text to screen",
                )
            }
        },
        content = {
            OfficePageState(page, "Can't open this document", "Opening document…") { html ->
                OfficePageView(File(path), html, remember { mutableStateOf(null) }, Modifier.fillMaxSize())
            }
        },
    )
}

/** An office page being rendered: its HTML once it is done, or the error that stopped it. */
internal class OfficePage {
    var html by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var retry by mutableIntStateOf(0)
}

/**
 * Renders [path]'s page off the main thread with [render] whenever [keys] change or Retry is
 * tapped; an error without a message reads as [fallback].
 */
@Composable
internal fun rememberOfficePage(
    path: String,
    vararg keys: Any?,
    fallback: String,
    render: suspend CoroutineScope.() -> String,
): OfficePage {
    val page = remember(path) { OfficePage() }
    LaunchedEffect(path, page.retry, *keys) {
        page.html = null
        page.error = null
        try {
            page.html = withContext(Dispatchers.IO, render)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            page.error = e.message ?: fallback
        }
    }
    return page
}

/** [page]'s error under [errorTitle] with Retry, [busyText] while it renders, else [content] with its HTML. */
@Composable
internal fun OfficePageState(page: OfficePage, errorTitle: String, busyText: String, content: @Composable (String) -> Unit) {
    val message = page.error
    val html = page.html
    when {
        message != null -> EmptyState(
            title = errorTitle,
            description = message,
            modifier = Modifier.fillMaxSize(),
            actionLabel = "Retry",
            onAction = { page.retry++ },
        )
        html == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BusyState(text = busyText)
        }
        else -> content(html)
    }
}

/**
 * A rendered office page in a WebView kept in [view]: the page's own scripts run (its CSP lets no
 * other script run), [file]'s images are served to it, and a new [html] replaces the page. [bridge]
 * makes the page's JavaScript interface, named [bridgeName].
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
internal fun OfficePageView(
    file: File,
    html: String,
    view: MutableState<WebView?>,
    modifier: Modifier = Modifier,
    bridgeName: String? = null,
    bridge: (WebView) -> Any = {},
) {
    DisposableEffect(Unit) {
        onDispose {
            view.value?.let {
                it.stopLoading()
                bridgeName?.let(it::removeJavascriptInterface)
                it.webViewClient = WebViewClient()
                it.destroy()
            }
            view.value = null
        }
    }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.apply {
                    javaScriptEnabled = true
                    javaScriptCanOpenWindowsAutomatically = false
                    domStorageEnabled = false
                    allowFileAccess = false
                    allowContentAccess = false
                    setSupportMultipleWindows(false)
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    cacheMode = WebSettings.LOAD_NO_CACHE
                    builtInZoomControls = true
                    displayZoomControls = false
                    useWideViewPort = true
                    loadWithOverviewMode = true
                }
                bridgeName?.let { addJavascriptInterface(bridge(this), it) }
                webViewClient = DocxPageClient(context, file)
                view.value = this
            }
        },
        update = { webView ->
            if (webView.tag != html) {
                webView.tag = html
                webView.loadDataWithBaseURL(ImageFiles.BASE_URL, html, "text/html", "utf-8", null)
            }
        },
    )
}

/** Serves the package's images to the page and hands link clicks to other apps. */
internal class DocxPageClient(private val context: Context, private val file: File) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val part = ImageFiles.partPath(request.url) ?: return null
        val mime = ColorParser.imageMimeType(part)?.takeIf { it.isNotEmpty() }
        val bytes = if (mime == null) null else runCatching {
            ZipFile(file).use { ColorParser.readZipEntry(it, part, 32L * 1024 * 1024) }
        }.getOrNull()
        if (bytes == null) return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        return WebResourceResponse(mime, null, ByteArrayInputStream(bytes))
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        if (url.scheme in setOf("http", "https", "mailto") && url.host != ImageFiles.HOST) {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        return true
    }
}
