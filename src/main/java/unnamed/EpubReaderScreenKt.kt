/*
 * Renders an EPUB from a file path one chapter at a time in a WebView, with chapter navigation, a
 * table of contents, bookmarks, in-book search and appearance settings. On entry a LaunchedEffect
 * loads the settings, opens the book off the main thread and restores the saved chapter and scroll
 * fraction. The current chapter's HTML is built from the book and settings and loaded into the
 * WebView by AndroidView's update. Scroll events feed `progress`, and `pendingScroll` is applied
 * once the page finishes loading. Every navigation source goes through `jumpToChapter`, and
 * `persist` writes the position on chapter change, back and dispose.
 */
package unnamed

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.CircularWavyProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Stateless settings panel: it never changes `prefs` itself, and each control passes `onChange` a
 * copy that differs in one field, so the caller owns both the state and its saving.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ReaderSettings(prefs: ReaderPrefs, onChange: (ReaderPrefs) -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(horizontal = Spacing.large, vertical = Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        Text("Reading", style = MaterialTheme.typography.titleMedium)
        Text("Theme", style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween)) {
            // Segment shapes follow position in the entries list: index 0 gets the leading shape,
            // the last index the trailing one, and any others the middle one, so with three
            // entries they are leading, middle, trailing; a single entry would match the first
            // branch.
            ReaderTheme.entries.forEachIndexed { index, theme ->
                val selected = prefs.theme == theme
                val shapes = when (index) {
                    0 -> ButtonGroupDefaults.connectedLeadingButtonShapes()
                    ReaderTheme.entries.lastIndex -> ButtonGroupDefaults.connectedTrailingButtonShapes()
                    else -> ButtonGroupDefaults.connectedMiddleButtonShapes()
                }
                // The checked argument is ignored and the theme is set outright, so tapping the
                // selected segment keeps it selected rather than leaving no theme chosen.
                ToggleButton(
                    checked = selected,
                    onCheckedChange = { onChange(prefs.copy(theme = theme)) },
                    modifier = Modifier.weight(1f),
                    shapes = shapes,
                ) {
                    Text(
                        when (theme) {
                            ReaderTheme.LIGHT -> "Light"
                            ReaderTheme.SEPIA -> "Sepia"
                            ReaderTheme.DARK -> "Dark"
                        }
                    )
                }
            }
        }
        // The label shows the stored integer, the same value the slider below edits.
        Text("Text size — ${prefs.fontSize}%", style = MaterialTheme.typography.labelLarge)
        // 80..200 with 11 steps gives 13 stops 10 apart (80, 90, …, 200); `toInt` stores the stop
        // as a whole percentage.
        Slider(
            value = prefs.fontSize.toFloat(),
            onValueChange = { onChange(prefs.copy(fontSize = it.toInt())) },
            valueRange = 80f..200f,
            steps = 11,
        )
        Text("Line spacing", style = MaterialTheme.typography.labelLarge)
        // 1.2..2.4 with 5 steps gives 7 stops 0.2 apart: 1.2, 1.4, 1.6, 1.8, 2.0, 2.2, 2.4.
        Slider(
            value = prefs.lineSpacing,
            onValueChange = { onChange(prefs.copy(lineSpacing = it)) },
            valueRange = 1.2f..2.4f,
            steps = 5,
        )
        // The two buttons act as a radio pair: each writes a fixed value instead of flipping
        // `serif`, so tapping the active one changes nothing.
        Row(horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween)) {
            ToggleButton(
                checked = prefs.serif,
                onCheckedChange = { onChange(prefs.copy(serif = true)) },
                modifier = Modifier.weight(1f),
                shapes = ButtonGroupDefaults.connectedLeadingButtonShapes(),
            ) { Text("Serif") }
            ToggleButton(
                checked = !prefs.serif,
                onCheckedChange = { onChange(prefs.copy(serif = false)) },
                modifier = Modifier.weight(1f),
                shapes = ButtonGroupDefaults.connectedTrailingButtonShapes(),
            ) { Text("Sans-serif") }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun EpubReaderScreen(path: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Tied to the composition; used for bookmark and settings writes and snackbars, which are
    // cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    // Not tied to the composition, so saves started on dispose still run
    val ioScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Keyed on the context so the store is rebuilt only if the context changes.
    val store = remember(context) { ReadingStateStore(context) }
    val progressRepo = remember(context) { ProgressRepository(context) }
    // State keyed on `path` resets when a different book is opened through the same screen
    // instance.
    var book by remember(path) { mutableStateOf<EpubBook?>(null) }
    var errorMessage by remember(path) { mutableStateOf<String?>(null) }
    // Not keyed on `path`; the load effect below overwrites it from `progressRepo` for every book.
    var settings by remember { mutableStateOf(ReaderPrefs()) }
    var chapterIndex by remember(path) { mutableIntStateOf(0) }
    var progress by remember(path) { mutableFloatStateOf(0f) }
    var bookmarks by remember(path) { mutableStateOf<List<Bookmark>>(emptyList()) }
    // Scroll offset to apply once the current chapter has finished loading
    var pendingScroll by remember(path) { mutableStateOf<Float?>(null) }
    // Sheet visibility flags; the back handler below closes all of them at once.
    var showToc by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showBookmarks by remember { mutableStateOf(false) }
    var showSearch by remember { mutableStateOf(false) }
    // Held so `jumpToChapter` can scroll within the chapter already loaded without reloading it.
    var webView by remember(path) { mutableStateOf<ScrollableWebView?>(null) }

    // Snapshots chapter and progress on the calling thread before launching, so state changes
    // after the call do not alter what is saved; does nothing until a book is loaded.
    fun persist() {
        val wp = book ?: return
        val i = chapterIndex.coerceIn(0, wp.chapters.lastIndex)
        val n = progress
        ioScope.launch { store.savePosition(path, ReadingPosition(i, n)) }
    }

    // The single navigation entry used by the chapter bar, table of contents, bookmarks, search
    // and in-book links. The index is clamped first, so 7 in a five-chapter book becomes 4.
    fun jumpToChapter(index: Int, fraction: Float = 0f) {
        val wp = book ?: return
        val n = index.coerceIn(0, wp.chapters.lastIndex)
        // A new chapter: the old position is saved before `chapterIndex` changes because `persist`
        // reads the current values. The changed index rebuilds the HTML, `update` reloads the page
        // and `onPageFinished` then applies `pendingScroll`.
        if (n != chapterIndex) {
            persist()
            chapterIndex = n
            progress = fraction
            pendingScroll = fraction
            return
        }
        // Same chapter: no page reload follows, so the scroll script runs directly, and
        // `pendingScroll` is cleared so a later page finish cannot reapply a stale offset.
        progress = fraction
        pendingScroll = null
        webView?.evaluateJavascript(buildScrollScript(fraction), null)
    }

    // Restarts when the path changes. Settings load first so the first rendered page already uses
    // them.
    LaunchedEffect(path) {
        settings = progressRepo.loadSettings()
        withContext(Dispatchers.IO) { EpubOpenedLoader(path) }
            .onSuccess { loaded ->
                val position = store.loadPosition(path)
                book = loaded
                // A saved chapter beyond the book's range is clamped; for example, saved chapter
                // 12 in a ten-chapter book opens chapter 9.
                chapterIndex = position.chapter.coerceIn(0, loaded.chapters.lastIndex)
                // Both the pending scroll and the displayed progress start from the saved
                // fraction, so the first page load scrolls there.
                pendingScroll = position.offset
                progress = position.offset
                bookmarks = store.loadBookmarks(path)
            }
            .onFailure { errorMessage = it.message ?: "This EPUB could not be opened." }
    }
    // Saves the position when the screen leaves composition or the path changes.
    DisposableEffect(path) {
        onDispose { persist() }
    }
    // Enabled only while a sheet is open, so back closes the sheets first; otherwise back reaches
    // the outer handler.
    BackHandler(enabled = showToc || showSettings || showBookmarks || showSearch) {
        showToc = false
        showSettings = false
        showBookmarks = false
        showSearch = false
    }

    // A local copy allows smart casts, which the delegated `book` property does not.
    val currentBook = book
    val fileActions = rememberFileActionsState()
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                // Before the book loads, or when its metadata has no title, the file name is
                // shown.
                TopAppBar(
                    title = {
                        Text(
                            currentBook?.metadata?.title ?: File(path).name,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                persist()
                                onBack()
                            },
                            shapes = IconButtonDefaults.shapes(),
                        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                    },
                    actions = {
                        IconButton(onClick = { fileActions.show(path) }, shapes = IconButtonDefaults.shapes()) {
                            // Opens the file actions for this path, shown in the scaffold's bottom
                            // bar host.
                            Icon(Icons.Filled.MoreVert, contentDescription = "More")
                        }
                        IconButton(onClick = { showSearch = true }, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.Filled.Search, contentDescription = "Search")
                        }
                        IconButton(onClick = { showToc = true }, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Contents")
                        }
                        IconButton(onClick = { showBookmarks = true }, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.Filled.Star, contentDescription = "Bookmarks")
                        }
                        IconButton(onClick = { showSettings = true }, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.Filled.Settings, contentDescription = "Reading settings")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        bottomBar = { FileActionsHost(fileActions) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = themeBackgroundColor(settings.theme),
    ) { innerPadding ->
        when {
            // An error wins over the loading state, because `book` stays null when opening fails.
            errorMessage != null -> {
                Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                    // The branch condition has already checked `errorMessage`; `!!` is needed
                    // because delegated state is not smart-cast.
                    EmptyState("Can't open this book", errorMessage!!)
                }
            }
            currentBook == null -> {
                Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                    CircularWavyProgressIndicator()
                }
            }
            else -> {
                Column(Modifier.fillMaxSize().padding(innerPadding)) {
                    // One resource handler per loaded book, shared by page building and request
                    // interception.
                    val renderer = remember(currentBook) { BookResourceHandler(currentBook) }
                    // `chapterIndex` is kept in range by the clamping in the loader and in
                    // `jumpToChapter`.
                    val href = currentBook.chapters[chapterIndex].href
                    // Rebuilt only when the book, chapter or settings change, so scroll-driven
                    // recompositions reuse the same string.
                    val html = remember(currentBook, chapterIndex, settings) { renderer.loadThemedPage(href, settings) }
                    Box(Modifier.weight(1f)) {
                        // The factory runs once. JavaScript is on for the scroll scripts, and file
                        // and content access are off so book resources come only through
                        // `interceptRequest`. Text zoom is fixed at 100 so only the settings
                        // control size, and the background is transparent so the Scaffold's theme
                        // color shows through.
                        AndroidView(
                            factory = { ctx ->
                                val view = ScrollableWebView(ctx)
                                view.settings.javaScriptEnabled = true
                                view.settings.allowFileAccess = false
                                view.settings.allowContentAccess = false
                                view.settings.builtInZoomControls = false
                                view.settings.textZoom = 100
                                view.setBackgroundColor(0)
                                view.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                                    val max = view.scrollOverflow
                                    // Progress is the scroll fraction of the overflow: scrollY 600
                                    // with 2000 of overflow gives 0.3. A page with no overflow
                                    // reports 0.
                                    progress = if (max > 0) (scrollY.toFloat() / max).coerceIn(0f, 1f) else 0f
                                }
                                view.webViewClient = object : WebViewClient() {
                                    // Applies a waiting offset once and clears it, so later
                                    // reloads without a new jump do not scroll again.
                                    override fun onPageFinished(view: WebView, url: String?) {
                                        val offset = pendingScroll ?: return
                                        pendingScroll = null
                                        view.evaluateJavascript(buildScrollScript(offset), null)
                                    }

                                    // Book resources (images, styles) are served from the book itself.
                                    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                                        renderer.interceptRequest(request)

                                    // Always returns true, so the WebView never navigates on its
                                    // own. A link opens the first chapter whose href ends its
                                    // path, so "/OEBPS/ch3.xhtml" matches "ch3.xhtml", and it
                                    // lands at the top. Links that match no chapter are dropped.
                                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                        val linkPath = request.url.path ?: return true
                                        val target = currentBook.chapters.indexOfFirst { linkPath.endsWith(it.href) }
                                        if (target >= 0) jumpToChapter(target)
                                        return true
                                    }
                                }
                                webView = view
                                view
                            },
                            modifier = Modifier.fillMaxSize(),
                            update = { view ->
                                webView = view
                                if (html != null) {
                                    // The base URL comes from the chapter href so relative image
                                    // and style references resolve through `interceptRequest`.
                                    view.loadDataWithBaseURL(renderer.resourceUrl(href), html, "text/html", "utf-8", null)
                                }
                            },
                        )
                    }
                    // Previous and Next pass unclamped indices, which `jumpToChapter` clamps; the
                    // bar also disables them at the ends.
                    ChapterBar(
                        index = chapterIndex,
                        chapterCount = currentBook.chapters.size,
                        onSelect = { jumpToChapter(it) },
                        onPrevious = { jumpToChapter(chapterIndex - 1) },
                        onNext = { jumpToChapter(chapterIndex + 1) },
                        onAddBookmark = {
                            val offset = progress
                            scope.launch {
                                // `offset` was captured at tap time, so the bookmark records the
                                // position at that moment. The store returns the updated list,
                                // which replaces the local one.
                                bookmarks = store.addBookmark(path, chapterIndex, href, offset)
                                snackbarHostState.showSnackbar("Bookmark added")
                            }
                        },
                    )
                }
            }
        }
    }

    // Table of contents entries match chapters by exact href, unlike links, which match by suffix.
    // An entry with no exact match only closes the sheet.
    if (showToc && currentBook != null) {
        ModalBottomSheet(onDismissRequest = { showToc = false }) {
            LazyColumn(
                modifier = Modifier.navigationBarsPadding(),
                contentPadding = PaddingValues(bottom = Spacing.listBottom),
            ) {
                items(currentBook.toc) { entry ->
                    ListItem(
                        headlineContent = { Text(entry.label) },
                        modifier = Modifier.clickable {
                            showToc = false
                            val target = currentBook.chapters.indexOfFirst { it.href == entry.href }
                            if (target >= 0) jumpToChapter(target)
                        },
                    )
                }
            }
        }
    }
    // Can open before the book loads; selecting a bookmark then does nothing because
    // `jumpToChapter` returns without a book.
    if (showBookmarks) {
        ModalBottomSheet(onDismissRequest = { showBookmarks = false }) {
            Column(Modifier.navigationBarsPadding().padding(bottom = Spacing.sheetBottom)) {
                Text(
                    "Bookmarks",
                    modifier = Modifier.padding(horizontal = Spacing.large, vertical = Spacing.small),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The empty message is shown above an empty list rather than in its place.
                if (bookmarks.isEmpty()) {
                    Text(
                        "None yet — use the bookmark button while reading.",
                        modifier = Modifier.padding(horizontal = Spacing.large, vertical = Spacing.medium),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                LazyColumn {
                    items(bookmarks) { bookmark ->
                        ListItem(
                            headlineContent = { Text(bookmark.title) },
                            modifier = Modifier.clickable {
                                showBookmarks = false
                                // Restores both the chapter and the saved scroll fraction.
                                jumpToChapter(bookmark.chapterIndex, bookmark.progress)
                            },
                            trailingContent = {
                                IconButton(
                                    onClick = { scope.launch { bookmarks = store.removeBookmark(path, bookmark) } },
                                    shapes = IconButtonDefaults.shapes(),
                                ) { Icon(Icons.Filled.Delete, contentDescription = "Delete bookmark") }
                            },
                        )
                    }
                }
            }
        }
    }
    // Settings apply immediately and are saved asynchronously; each slider movement triggers its
    // own save.
    if (showSettings) {
        ModalBottomSheet(onDismissRequest = { showSettings = false }) {
            ReaderSettings(
                prefs = settings,
                onChange = { prefs ->
                    settings = prefs
                    scope.launch { progressRepo.saveSettings(prefs) }
                },
                modifier = Modifier.navigationBarsPadding(),
            )
        }
    }
    // Query and results are remembered inside this branch, so closing the sheet discards them.
    if (showSearch && currentBook != null) {
        var query by remember { mutableStateOf("") }
        var results by remember { mutableStateOf<List<EpubSearchHit>>(emptyList()) }
        var searching by remember { mutableStateOf(false) }
        ModalBottomSheet(onDismissRequest = { showSearch = false }) {
            Column(Modifier.navigationBarsPadding().padding(bottom = Spacing.sheetBottom)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { text ->
                        query = text
                        searching = text.trim().length >= 2
                        if (!searching) {
                            results = emptyList()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.large),
                    label = { Text("Search in book") },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                )
                // Restarts on every query change, cancelling a search in flight, so only the
                // latest query's results are stored.
                LaunchedEffect(query) {
                    if (query.trim().length < 2) return@LaunchedEffect
                    results = withContext(Dispatchers.IO) { currentBook.search(query.trim()) }
                    searching = false
                }
                // The spinner reflects the flag set in `onValueChange` and cleared when results
                // arrive.
                if (searching) {
                    Box(Modifier.fillMaxWidth().padding(Spacing.large), contentAlignment = Alignment.Center) {
                        CircularWavyProgressIndicator()
                    }
                }
                // Pluralizes the count: 1 gives "1 match" and 3 gives "3 matches". "No matches."
                // appears only after a finished search of a long enough query.
                Text(
                    if (results.isEmpty() && query.trim().length >= 2 && !searching) "No matches."
                    else "${results.size} match" + (if (results.size == 1) "" else "es"),
                    modifier = Modifier.padding(horizontal = Spacing.large, vertical = Spacing.small),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                LazyColumn {
                    items(results) { hit ->
                        ListItem(
                            headlineContent = { Text(hit.snippet) },
                            modifier = Modifier.clickable {
                                showSearch = false
                                // Opens the hit's chapter at its top, not at the matched text.
                                jumpToChapter(hit.chapter)
                            },
                        )
                    }
                }
            }
        }
    }

    val loadedBook = book
    // Closes the previous book when `book` changes or the screen leaves; the first key is null, so
    // its disposal does nothing.
    DisposableEffect(loadedBook) {
        onDispose { loadedBook?.close() }
    }
}

/**
 * A stateless bottom bar. Every action is reported through callbacks, and the chapter index it
 * shows is zero-based internally.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ChapterBar(index: Int, chapterCount: Int, onSelect: (Int) -> Unit, onPrevious: () -> Unit, onNext: () -> Unit, onAddBookmark: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(
            modifier = Modifier.navigationBarsPadding().padding(horizontal = Spacing.large, vertical = Spacing.small),
            verticalArrangement = Arrangement.spacedBy(Spacing.tight),
        ) {
            // The slider appears only with at least two chapters. `chapterCount - 2` steps give
            // one stop per chapter: five chapters give the range 0..4 with 3 steps, so 5 stops.
            if (chapterCount > 1) {
                Slider(
                    value = index.toFloat(),
                    onValueChange = { onSelect(it.toInt()) },
                    valueRange = 0f..(chapterCount - 1).toFloat(),
                    steps = (chapterCount - 2).coerceAtLeast(0),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onPrevious, enabled = index > 0) { Text("Previous") }
                // The display is one-based, so index 0 of 12 reads "1 / 12".
                Text(
                    "${index + 1} / $chapterCount",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                IconButton(onClick = onAddBookmark, shapes = IconButtonDefaults.shapes()) {
                    Icon(Icons.Filled.Add, contentDescription = "Add bookmark")
                }
                TextButton(onClick = onNext, enabled = index < chapterCount - 1) { Text("Next") }
            }
        }
    }
}

/**
 * Scrolls to a fraction of the scrollable height: an offset of 0.25, a scrollHeight of 3000 and an
 * innerHeight of 1000 give scrollTo(0, 500). Pages shorter than the window stay at 0.
 */
private fun buildScrollScript(offset: Float) = """
    (function() {
      var h = document.body.scrollHeight - window.innerHeight;
      window.scrollTo(0, h > 0 ? h * $offset : 0);
    })();
""".trimIndent()

/**
 * Used as the Scaffold's container color; the WebView's background is transparent, so this color
 * shows behind the text.
 */
private fun themeBackgroundColor(theme: ReaderTheme): Color = when (theme) {
    ReaderTheme.LIGHT -> Color(0xFFFFFFFF)
    ReaderTheme.SEPIA -> Color(0xFFF4ECD8)
    ReaderTheme.DARK -> Color(0xFF121212)
}
