/*
 * Shows a local or content-provider HTML file either as a rendered preview in a locked-down
 * WebView or as highlighted, read-only source text. HtmlViewerScreen loads the text through
 * readBoundedLocalHtml on the IO dispatcher. That function checks the extension, the size and the
 * count of '<' bytes, and for plain paths it reads through readStableLocalFile, which rejects
 * files that change during the read. The screen keeps one WebView reference in state. Every
 * reload, mode switch to source, renderer stop or disposal goes through releaseWebViewState, so at
 * most one live WebView is tracked per path.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.channels.Channels
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes

@Composable
fun HtmlViewerScreen(path: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Everything keyed on path resets when a different file is shown, while mode uses
    // rememberSaveable and so survives configuration changes.
    val entry = remember(path) { fileItemFromPath(path) }
    var source by remember(path) { mutableStateOf<String?>(null) }
    var error by remember(path) { mutableStateOf<String?>(null) }
    var webView by remember(path) { mutableStateOf<WebView?>(null) }
    var mode by rememberSaveable(path) { mutableStateOf(ViewerMode.PREVIEW) }
    var retry by remember(path) { mutableIntStateOf(0) }
    val notebookTextStyle = NotebookTextStyle(
        AppTheme.colorScheme.primary,
        AppTheme.colorScheme.tertiary,
        AppTheme.colorScheme.onSurfaceVariant,
        AppTheme.colorScheme.secondary,
        AppTheme.colorScheme.primary,
    )

    // Detaches the current WebView from the state and tears it down.
    fun releaseWebViewState() {
        // The field is cleared before teardown, so a second call, for example from onDispose after
        // a mode switch, finds null and does nothing.
        val view = webView
        webView = null
        if (view != null) {
            view.stopLoading()
            view.webChromeClient = null
            // Installing a plain client replaces the one carrying onRendererStopped, so a view
            // being destroyed cannot report back into this screen's state.
            view.webViewClient = WebViewClient()
            view.clearHistory()
            view.removeAllViews()
            view.destroy()
        }
    }

    // Runs again on every retry increment. It tears down the old view and clears both results
    // first, so the content shows the busy state until the new read finishes.
    LaunchedEffect(path, retry) {
        releaseWebViewState()
        source = null
        error = null
        try {
            // Only one of source or error ends up non-null, and the content branch chooses the
            // error screen, the busy state or the viewer from that.
            source = readBoundedLocalHtml(context, path)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a load superseded by a new path or retry never
            // writes its message into error.
            throw e
        } catch (e: Throwable) {
            error = e.message ?: "Fylo could not open this local HTML document."
        }
    }
    // Destroys whatever WebView is still tracked when the screen leaves composition or the path
    // changes.
    DisposableEffect(path) { onDispose { releaseWebViewState() } }

    ViewerScaffold(
        title = entry.name,
        onBack = onBack,
        onShare = { FileUris.share(context, listOf(entry)) },
        onOpenWithSystemApp = { FileUris.openWithSystemApp(context, entry) },
        modifier = modifier,
        actions = {
            val retryEnabled = source != null || error != null
            IconButton(onClick = { retry++ }, enabled = retryEnabled) {
                Icon(AppIcons.Refresh, contentDescription = "Retry")
            }
        },
        menuItems = listOf(ActionItem(Icons.AutoMirrored.Filled.OpenInNew, "Open with…") { FileUris.openWith(context, entry) }),
        content = {
            val errorMessage = error
            if (errorMessage != null) {
                EmptyState(
                    title = "Can't preview HTML safely",
                    description = errorMessage,
                    modifier = Modifier.fillMaxSize(),
                    actionLabel = "Retry",
                    onAction = { retry++ },
                )
            } else if (source == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BusyState(text = "Opening local HTML…")
                }
            } else {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = NotebookSpacing.screenPadding),
                    verticalArrangement = Arrangement.spacedBy(NotebookSpacing.gap),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ConnectedToggleGroup(
                        items = ViewerMode.entries,
                        selected = mode,
                        onSelect = { selected ->
                            if (selected == ViewerMode.SOURCE) releaseWebViewState()
                            mode = selected
                        },
                        modifier = Modifier.padding(horizontal = NotebookSpacing.gap),
                        labelOf = { it.label },
                        equalWidth = true,
                    )
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = NotebookShapes.banner,
                        color = if (mode == ViewerMode.PREVIEW) {
                            AppTheme.colorScheme.tertiaryContainer
                        } else {
                            AppTheme.colorScheme.secondaryContainer
                        },
                        contentColor = if (mode == ViewerMode.PREVIEW) {
                            AppTheme.colorScheme.onTertiaryContainer
                        } else {
                            AppTheme.colorScheme.onSecondaryContainer
                        },
                    ) {
                        Text(
                            text = if (mode == ViewerMode.PREVIEW) {
                                "Static local preview · scripts, network, links, downloads, and storage blocked"
                            } else {
                                "Read-only local source · switch to Preview to render static markup"
                            },
                            modifier = Modifier.padding(
                                horizontal = NotebookSpacing.bannerPadding,
                                vertical = NotebookSpacing.gap,
                            ),
                            style = AppTheme.typography.labelMediumEmphasized,
                        )
                    }
                    when (mode) {
                        ViewerMode.PREVIEW -> SandboxedHtmlWebView(
                            source = requireNotNull(source),
                            onWebViewCreated = { webView = it },
                            onRendererStopped = {
                                releaseWebViewState()
                                error = "The isolated HTML renderer stopped. Fylo closed this preview without reloading it."
                            },
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                        ViewerMode.SOURCE -> {
                            // Separate scroll states for each axis work together with softWrap =
                            // false, so long lines scroll sideways instead of wrapping.
                            val verticalScroll = rememberScrollState()
                            val horizontalScroll = rememberScrollState()
                            SelectionContainer {
                                Text(
                                    text = LanguageHighlighter.highlight(
                                        requireNotNull(source),
                                        LanguageHighlighter.language("html"),
                                        notebookTextStyle,
                                    ),
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .verticalScroll(verticalScroll)
                                        .horizontalScroll(horizontalScroll)
                                        .padding(NotebookSpacing.sourcePadding),
                                    softWrap = false,
                                    style = AppTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                                )
                            }
                        }
                    }
                }
            }
        },
    )

}

@Composable
private fun SandboxedHtmlWebView(
    source: String,
    onWebViewCreated: (WebView) -> Unit,
    onRendererStopped: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory runs once each time this composable enters composition. The page is loaded there
    // only, so new text reaches it only through re-entry, as after a retry or a switch back to
    // Preview.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                // Scripts, storage, file and content URLs, extra windows, network loads and
                // caching are all switched off here, before any content is loaded.
                settings.apply {
                    javaScriptEnabled = false
                    javaScriptCanOpenWindowsAutomatically = false
                    domStorageEnabled = false
                    databaseEnabled = false
                    allowFileAccess = false
                    allowContentAccess = false
                    allowFileAccessFromFileURLs = false
                    allowUniversalAccessFromFileURLs = false
                    setSupportMultipleWindows(false)
                    mediaPlaybackRequiresUserGesture = true
                    blockNetworkLoads = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    cacheMode = WebSettings.LOAD_NO_CACHE
                    safeBrowsingEnabled = true
                }
                setNetworkAvailable(false)
                removeJavascriptInterface("searchBoxJavaBridge_")
                removeJavascriptInterface("accessibility")
                removeJavascriptInterface("accessibilityTraversal")
                // Downloads are silently ignored.
                setDownloadListener { _, _, _, _, _ -> }
                // The renderer-stop callback travels into this client, and HtmlViewerScreen clears
                // it again during teardown.
                webViewClient = SandboxedWebViewClient(onRendererStopped)
                webChromeClient = SandboxedChromeClient()
                // The view is handed out before loading starts, so the screen can already release
                // it if loading is abandoned.
                onWebViewCreated(this)
                // The document gets an https base instead of a file origin. Relative references
                // resolve against it, but network loads are blocked above.
                loadDataWithBaseURL("https://local.fylo.invalid/", source, "text/html", "UTF-8", null)
            }
        },
    )
}

/**
 * Reads the stream in 32 KiB chunks and checks for cancellation between chunks. A document of
 * exactly 2,097,152 bytes is accepted, and a single byte more throws.
 */
internal suspend fun readLimitedHtml(input: InputStream): ByteArray {
    // The initial capacity is the smaller of the limit and 64 KiB, which is 64 KiB with the
    // current limit, so small files avoid a 2 MiB allocation.
    val output = ByteArrayOutputStream(minOf(HTML_PREVIEW_MAX_BYTES, 64 * 1024))
    val buffer = ByteArray(32 * 1024)
    var total = 0
    while (true) {
        currentCoroutineContext().ensureActive()
        val read = input.read(buffer)
        if (read < 0) break
        total += read
        // The total is checked before the chunk is written, so an oversized stream is never fully
        // buffered.
        if (total > HTML_PREVIEW_MAX_BYTES) {
            throw IllegalArgumentException("This HTML document exceeds the 2 MiB local-preview limit.")
        }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

private const val HTML_PREVIEW_MAX_BYTES = 2 * 1024 * 1024

/**
 * This is a ceiling on '<' bytes, not on parsed elements. For example, "<p>a</p>" counts as 2.
 */
private const val HTML_PREVIEW_MAX_TAGS = 20_000

internal suspend fun readBoundedLocalHtml(context: Context, path: String): String =
    withContext(Dispatchers.IO) {
        // The query part is removed before the extension is taken. For example, "doc.HTML?x=1"
        // gives "html", and a name with no dot gives "", which is rejected.
        val extension = path.substringBefore('?').substringAfterLast('.', "").lowercase()
        if (extension != "html" && extension != "htm") {
            throw IllegalArgumentException("Only .html and .htm documents use the sandboxed viewer.")
        }
        val bytes = if (path.startsWith("content://")) {
            val uri = Uri.parse(path)
            // Asks the provider for its declared size. The result is null when the cursor is
            // empty, when the column is missing, or when the value is NULL.
            val declaredSize = context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst() && column >= 0 && !cursor.isNull(column)) cursor.getLong(column) else null
            }
            // A negative or over-limit declared size fails early. When no size is declared, the
            // read still relies on the byte limit in readLimitedHtml.
            if (declaredSize != null && declaredSize !in 0L..HTML_PREVIEW_MAX_BYTES.toLong()) {
                throw IllegalArgumentException("This HTML document exceeds the 2 MiB local-preview limit.")
            }
            // A null stream from the resolver becomes an IllegalStateException through error, and
            // the screen shows it like any other failure.
            context.contentResolver.openInputStream(uri)?.use { readLimitedHtml(it) }
                ?: error("The selected HTML document could not be opened.")
        } else {
            readStableLocalFile(path)
        }
        // The scan runs over raw bytes before decoding, so multibyte characters never look like
        // '<'.
        if (bytes.count { it == '<'.code.toByte() } > HTML_PREVIEW_MAX_TAGS) {
            throw IllegalArgumentException("This HTML document is too structurally complex for the bounded local preview.")
        }
        // Decoding with the UTF-8 charset replaces malformed byte sequences instead of throwing.
        bytes.toString(Charsets.UTF_8)
    }

/**
 * Accepts only a regular, non-symlink file within the size limit. Attributes are read before and
 * after the read without following links, and the result is rejected if they differ.
 */
internal suspend fun readStableLocalFile(rawPath: String): ByteArray {
    val path = File(rawPath).toPath()
    val before = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    if (!before.isRegularFile || before.isSymbolicLink) {
        throw IllegalArgumentException("Fylo only previews a regular local HTML file.")
    }
    if (before.size() > HTML_PREVIEW_MAX_BYTES) {
        throw IllegalArgumentException("This HTML document exceeds the 2 MiB local-preview limit.")
    }
    // The channel is opened with NOFOLLOW_LINKS, so a symlink swapped in after the first check is
    // not followed. readLimitedHtml still enforces the limit if the file grows.
    val bytes = Files.newByteChannel(
        path,
        setOf(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS),
    ).use { channel -> Channels.newInputStream(channel).use { readLimitedHtml(it) } }
    // Reject the read if the file was replaced or modified while it was being read.
    val after = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    if (!after.isRegularFile ||
        after.isSymbolicLink ||
        before.size() != after.size() ||
        before.lastModifiedTime() != after.lastModifiedTime() ||
        (before.fileKey() != null && after.fileKey() != null && before.fileKey() != after.fileKey())
    ) {
        throw IllegalArgumentException("The HTML document changed while Fylo was reading it. Reopen the file to preview the new version.")
    }
    return bytes
}
