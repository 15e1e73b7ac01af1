/*
 * Shows a PDF from a file path as a scrolling column of pages and drives the whole screen from the
 * document's pipeline state: opening progress, a failure message, a password prompt, or the ready
 * page list. Screen-level state holds the query, search result, match position, rotation and a
 * per-page map of drawn strokes, and it is passed down to each page. Each page reports finished
 * strokes back up through a callback. Search emissions are flattened into a list of match pages
 * for next and previous navigation. Saving writes a snapshot of the strokes on the IO dispatcher
 * and removes only the saved strokes once the write succeeds.
 */
package unnamed

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Pageview
import androidx.compose.material.icons.rounded.RotateRight
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PDF viewer: opens through [PdfViewerDocument] (platform renderer, PDFBox fallback, passwords), shows
 * the pages in a column, finds text with highlighted matches, goes to a page or an outline entry,
 * rotates, shows document info, and draws pen and highlighter strokes that are saved into an
 * annotated copy beside the file. The last page read is kept by [PageProgressStore].
 */
@Composable
fun PdfViewerScreen(path: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val settings by container.settings.settings.collectAsStateWithLifecycle(container.settings.currentSettings)
    val item = remember(path) { fileItemFromPath(path) }
    // One document per path: a new path builds a new instance, and the DisposableEffect keyed on
    // it closes the previous one.
    val document = remember(path) { PdfViewerDocument(context, path) }
    val progressStore = remember(context) { PageProgressStore(context) }
    DisposableEffect(document) { onDispose { document.close() } }
    // Opening runs once per document instance and is cancelled if the document is replaced before
    // it finishes.
    LaunchedEffect(document) { document.open() }

    // Read on every recomposition; the effects below are keyed on it, so they restart when the
    // state changes.
    val state = document.pipelineState
    val listState = rememberLazyListState()
    // Mirrors document.rotationTurns after each rotate call, and is passed to each page as a
    // render key so pages redraw when it changes.
    var rotation by remember(path) { mutableStateOf(0) }
    var searchVisible by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var searchResult by remember(path) { mutableStateOf<SearchResult?>(null) }
    var matchIndex by remember(path) { mutableStateOf(0) }
    var showGoTo by remember { mutableStateOf(false) }
    var showOutline by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<PdfInfo?>(null) }
    var annotating by remember { mutableStateOf(false) }
    var tool by remember { mutableStateOf(AnnotationType.PEN) }
    // Page index to strokes in drawing order, with new strokes appended at the end. An entry is
    // only ever written with at least one stroke and is removed when it becomes empty, so a
    // non-empty map means there are unsaved strokes.
    val annotations = remember(path) { mutableStateMapOf<Int, List<PdfAnnotation>>() }
    var showDiscard by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var barsVisible by remember { mutableStateOf(true) }

    // The saved page is restored once the document is ready, and the page read is kept.
    LaunchedEffect(state) {
        if (state is PdfState.Ready) {
            val saved = progressStore.getSavedPageIndex(path)
            // A saved index outside the page range is ignored; for example, 12 in a 10-page file
            // does not scroll.
            if (saved in 0 until document.pageCount) listState.scrollToItem(saved)
        }
    }
    LaunchedEffect(listState, state) {
        if (state !is PdfState.Ready) return@LaunchedEffect
        // Saves the position each time the first visible page changes, not on every scroll frame.
        snapshotFlow { listState.firstVisibleItemIndex }.distinctUntilChanged().collect {
            progressStore.saveProgress(path, it, document.pageCount)
        }
    }
    // With the setting on, scrolling hides the bars and they come back when scrolling stops.
    LaunchedEffect(listState, settings.hidePdfBarsOnScroll) {
        if (!settings.hidePdfBarsOnScroll) {
            barsVisible = true
            return@LaunchedEffect
        }
        // The bars are hidden only while a scroll is in progress.
        snapshotFlow { listState.isScrollInProgress }.distinctUntilChanged().collect { barsVisible = !it }
    }
    // A new query restarts the search; the last result stays until the new one arrives.
    LaunchedEffect(query, state) {
        // A blank query, or a document that is not ready, clears the result and starts no search.
        if (state !is PdfState.Ready || query.isBlank()) {
            searchResult = null
            return@LaunchedEffect
        }
        // The position restarts at the first match for each new query.
        matchIndex = 0
        // Each emission replaces the result, so partial matches appear while later pages are still
        // being searched. Changing the query cancels this collect.
        document.search(query).collect { searchResult = it }
    }
    val matchPages = remember(searchResult) {
        // One entry per match rectangle, holding its page, in page order. For example, matches {3:
        // [a, b], 1: [c]} give [1, 3, 3], so the counter counts matches rather than pages.
        searchResult?.matches?.toSortedMap()?.flatMap { (page, rects) -> rects.map { page } }.orEmpty()
    }

    fun goToMatch(index: Int) {
        if (matchPages.isEmpty()) return
        // Wraps in both directions: with 3 matches, index -1 becomes 2 and index 3 becomes 0.
        matchIndex = Math.floorMod(index, matchPages.size)
        scope.launch { listState.animateScrollToItem(matchPages[matchIndex]) }
    }

    fun saveAnnotatedCopy() {
        // Prevents a second export from starting while one is still running.
        if (saving) return
        saving = true
        scope.launch {
            val source = File(path)
            // Writes next to the source; for example, "report.pdf" becomes "report
            // (annotated).pdf". An existing file of that name is overwritten by the output stream.
            val target = File(source.parentFile, source.nameWithoutExtension + " (annotated).pdf")
            // A snapshot taken so that strokes drawn during the save are left out of the export
            // and can be told apart afterwards.
            val exported = annotations.toMap()
            val ok = withContext(Dispatchers.IO) {
                // Any exception while opening or writing the stream becomes false; otherwise the
                // result of exportAnnotated is returned.
                runCatching { target.outputStream().use { document.exportAnnotated(exported, it) } }.getOrDefault(false)
            }
            saving = false
            if (ok) {
                // Drops only as many leading strokes as were exported. For example, a page with 3
                // strokes in the snapshot and 1 more drawn during the save keeps that 1 stroke.
                exported.forEach { (page, saved) ->
                    val rest = annotations[page].orEmpty().drop(saved.size)
                    if (rest.isEmpty()) annotations.remove(page) else annotations[page] = rest
                }
                // Annotation mode ends after a successful save, even if strokes drawn during the
                // save remain.
                annotating = false
                message = "Saved ${target.name}"
            } else {
                // Removes the partly written file. A failure to delete it is ignored.
                runCatching { target.delete() }
                message = "Could not save the annotated copy."
            }
        }
    }

    // The system back gesture is intercepted only while unsaved strokes exist, and then it asks
    // before leaving.
    BackHandler(enabled = annotations.isNotEmpty()) { showDiscard = true }

    // The top bar stays visible during search or annotation, whatever the scroll state.
    ViewerScaffold(
        title = item.name,
        onBack = { if (annotations.isNotEmpty()) showDiscard = true else onBack() },
        onShare = { FileUris.shareFile(context, item) },
        onOpenWithSystemApp = { FileUris.openWithSystemApp(context, item) },
        modifier = modifier,
        topBarVisible = barsVisible || searchVisible || annotating,
        filePath = path,
        actions = {
            IconButton(onClick = { searchVisible = !searchVisible }, enabled = state is PdfState.Ready) {
                Icon(Icons.Rounded.Search, contentDescription = "Find in document")
            }
            IconButton(onClick = { annotating = !annotating }, enabled = state is PdfState.Ready) {
                Icon(Icons.Rounded.Draw, contentDescription = "Annotate")
            }
            if (annotations.isNotEmpty()) {
                // Shown only when strokes exist, and disabled while a save is running.
                IconButton(onClick = { saveAnnotatedCopy() }, enabled = !saving, content = PdfViewerScreenSingletons.saveAnnotatedCopyIcon)
            }
        },
        menuItems = listOf(
            ActionItem(Icons.Rounded.Pageview, "Go to page") { showGoTo = true },
            ActionItem(Icons.AutoMirrored.Rounded.List, "Contents") { showOutline = true },
            ActionItem(Icons.Rounded.RotateRight, "Rotate pages") {
                // Rotates first, then copies the new turn count into local state so the pages
                // render again.
                document.rotate()
                rotation = document.rotationTurns
            },
            ActionItem(Icons.Rounded.Info, "Document info") { scope.launch { info = document.info() } },
        ),
    ) {
        Column(Modifier.fillMaxSize()) {
            if (searchVisible) {
                Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.weight(1f).padding(vertical = 4.dp),
                            singleLine = true,
                            placeholder = PdfViewerScreenSingletons.findInDocumentTitle,
                        )
                        val result = searchResult
                        Text(
                            when {
                                result == null -> ""
                                // With no matches yet, an ellipsis is shown while the search runs
                                // and "0" once it has finished. Otherwise the 1-based position is
                                // shown, for example "2/5".
                                matchPages.isEmpty() -> if (result.finished) "0" else "\u2026"
                                else -> "${matchIndex + 1}/${matchPages.size}"
                            },
                            modifier = Modifier.padding(horizontal = 8.dp),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // The previous and next buttons wrap around through goToMatch.
                        IconButton(onClick = { goToMatch(matchIndex - 1) }, content = PdfViewerScreenSingletons.previousMatchIcon)
                        IconButton(onClick = { goToMatch(matchIndex + 1) }, content = PdfViewerScreenSingletons.nextMatchIcon)
                        // Clearing the query makes the search effect reset the result.
                        IconButton(onClick = { searchVisible = false; query = "" }) { Icon(Icons.Rounded.Close, contentDescription = "Close") }
                    }
                }
                // Only shown while the search is unfinished and the page count is positive, which
                // keeps the division from being by zero.
                searchResult?.takeIf { !it.finished && it.pageCount > 0 }?.let {
                    LinearProgressIndicator(progress = { it.pagesSearched.toFloat() / it.pageCount }, modifier = Modifier.fillMaxWidth())
                }
            }
            if (annotating) {
                Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = tool == AnnotationType.PEN, onClick = { tool = AnnotationType.PEN }, label = { Text("Pen") })
                    FilterChip(selected = tool == AnnotationType.HIGHLIGHTER, onClick = { tool = AnnotationType.HIGHLIGHTER }, label = { Text("Highlighter") })
                }
            }
            message?.let {
                Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
            }
            Box(Modifier.weight(1f).fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer)) {
                when (state) {
                    is PdfState.Opening -> Column(
                        Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        val fraction = state.progress
                        // A null progress value means the amount is unknown, so a spinner is shown
                        // instead of a bar.
                        if (fraction != null) LinearProgressIndicator(progress = { fraction }) else CircularProgressIndicator()
                        Text(state.phase.label)
                    }
                    is PdfState.Failed -> Text(
                        state.reason.message,
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                    is PdfState.PasswordRequired -> PasswordPrompt(state.wrongPassword) { password ->
                        scope.launch { document.open(password) }
                    }
                    // Scrolling by touch is turned off while annotating, so drags draw strokes
                    // instead of moving the list.
                    PdfState.Ready -> LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        userScrollEnabled = !annotating,
                    ) {
                        // Pages are keyed by index. Each new stroke replaces that page's list with
                        // a copy that has the stroke appended, which keeps the order that the save
                        // logic relies on.
                        items(document.pageCount, key = { it }) { pageIndex ->
                            PdfPage(
                                document = document,
                                pageIndex = pageIndex,
                                rotation = rotation,
                                matches = searchResult?.matches?.get(pageIndex).orEmpty(),
                                annotations = annotations[pageIndex].orEmpty(),
                                drawingTool = if (annotating) tool else null,
                                onStroke = { stroke -> annotations[pageIndex] = annotations[pageIndex].orEmpty() + stroke },
                            )
                        }
                    }
                }
            }
        }
    }

    if (showGoTo) {
        // The dialog passes back a 0-based index.
        GoToPageDialog(document.pageCount, onDismiss = { showGoTo = false }) { page ->
            showGoTo = false
            scope.launch { listState.scrollToItem(page) }
        }
    }
    if (showOutline) {
        // Starts as an empty list and fills in when the outline is loaded, keyed on the document.
        val outline by produceState(emptyList<OutlineEntry>(), document) { value = document.outline() }
        ModalBottomSheet(onDismissRequest = { showOutline = false }) {
            if (outline.isEmpty()) Text("This document has no contents list.", modifier = Modifier.padding(24.dp))
            LazyColumn {
                // Entry pages are clamped into the document's range (50 in a 10-page file goes to
                // index 9), and the upper bound is kept at least 0 for an empty document. The
                // indent grows by 16 dp per level, so depth 2 starts at 48 dp.
                items(outline) { entry ->
                    TextButton(
                        onClick = {
                            showOutline = false
                            scope.launch { listState.scrollToItem(entry.pageIndex.coerceIn(0, (document.pageCount - 1).coerceAtLeast(0))) }
                        },
                        modifier = Modifier.fillMaxWidth().padding(start = (16 + entry.depth * 16).dp, end = 16.dp),
                    ) {
                        Text(entry.title, modifier = Modifier.weight(1f))
                        Text("${entry.pageIndex + 1}", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
    info?.let { shown ->
        AlertDialog(
            onDismissRequest = { info = null },
            title = { Text("Document info") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(
                        "Title" to shown.title, "Author" to shown.author, "Subject" to shown.subject,
                        "Keywords" to shown.keywords, "Creator" to shown.creator, "Producer" to shown.producer,
                        "Created" to shown.created, "Modified" to shown.modified,
                        "Pages" to shown.pageCount.toString(), "Size" to FormatHelper.formatFileSize(shown.fileSizeBytes),
                        "Page size" to shown.firstPageSize, "Encrypted" to if (shown.encrypted) "Yes" else "No",
                    ).forEach { (label, value) -> if (value != null) Text("$label: $value") }
                }
            },
            confirmButton = { TextButton(onClick = { info = null }) { Text("Close") } },
        )
    }
    // Confirming drops all strokes and leaves the screen. Choosing save from here exports but
    // keeps the screen open.
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            title = PdfViewerScreenSingletons.dialogTitle,
            text = PdfViewerScreenSingletons.dialogMessage,
            confirmButton = {
                TextButton(onClick = {
                    showDiscard = false
                    annotations.clear()
                    onBack()
                }, content = PdfViewerScreenSingletons.dialogConfirmLabel)
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { showDiscard = false }, content = PdfViewerScreenSingletons.dialogDismissLabel)
                    TextButton(onClick = { showDiscard = false; saveAnnotatedCopy() }, content = PdfViewerScreenSingletons.actionLabel)
                }
            },
        )
    }
}

/** One page: rendered at the width it is shown, with search matches and strokes drawn over it. */
@Composable
private fun PdfPage(
    document: PdfViewerDocument,
    pageIndex: Int,
    rotation: Int,
    matches: List<TextRect>,
    annotations: List<PdfAnnotation>,
    drawingTool: AnnotationType?,
    onStroke: (PdfAnnotation) -> Unit,
) {
    // Stays 0 until the first layout reports a size.
    var widthPx by remember { mutableStateOf(0) }
    // Starts with whatever cached bitmap exists for this width, then renders again when the width
    // or rotation changes. Nothing is rendered while the width is still 0.
    val bitmap by produceState<Bitmap?>(document.getCachedBitmap(pageIndex, widthPx), widthPx, rotation) {
        if (widthPx > 0) value = document.render(pageIndex, widthPx)
    }
    // The points of the stroke being drawn, as fractions of the page box in the range 0 to 1.
    val current = remember { mutableStateListOf<Offset>() }
    val penColor = MaterialTheme.colorScheme.primary
    val highlightColor = Color(0xFFFFEB3B)
    val matchColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.35f)
    // The aspect ratio sets the page's height before any bitmap arrives, so the list layout does
    // not jump when pages load.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(document.getPageAspect(pageIndex))
            .background(Color.White)
            .onSizeChanged { widthPx = it.width },
    ) {
        bitmap?.let { Image(it.asImageBitmap(), contentDescription = "Page ${pageIndex + 1}", modifier = Modifier.fillMaxSize()) }
        Canvas(
            Modifier
                .fillMaxSize()
                .then(
                    if (drawingTool == null) Modifier else Modifier.pointerInput(drawingTool) {
                        // Positions are divided by the box size, so a touch at x = 250 on a 1000
                        // px page is stored as 0.25, and strokes stay aligned at other widths.
                        // Keying on the tool restarts detection with the new tool. A drag with
                        // only one point is discarded.
                        detectDragGestures(
                            onDragStart = { current.clear(); current.add(Offset(it.x / size.width, it.y / size.height)) },
                            onDrag = { change, _ -> current.add(Offset(change.position.x / size.width, change.position.y / size.height)) },
                            onDragEnd = {
                                if (current.size > 1) {
                                    // The color is stored as its ARGB int widened to a Long.
                                    val color = if (drawingTool == AnnotationType.HIGHLIGHTER) highlightColor else penColor
                                    onStroke(PdfAnnotation(drawingTool, color.toArgb().toLong(), current.toList()))
                                }
                                current.clear()
                            },
                        )
                    },
                ),
        ) {
            // Match bounds are kept unrotated, so they are only drawn on unrotated pages.
            if (rotation == 0) {
                // Match rectangles are fractions too and are scaled to the canvas size here.
                matches.forEach { rect ->
                    drawRect(
                        matchColor,
                        topLeft = Offset(rect.left * size.width, rect.top * size.height),
                        size = Size((rect.right - rect.left) * size.width, (rect.bottom - rect.top) * size.height),
                    )
                }
            }
            // Scales the stored fractions back to pixels and joins them into one polyline. Fewer
            // than two points draw nothing.
            fun stroke(type: AnnotationType, color: Color, points: List<Offset>) {
                if (points.size < 2) return
                val path = Path().apply {
                    points.forEachIndexed { i, p -> if (i == 0) moveTo(p.x * size.width, p.y * size.height) else lineTo(p.x * size.width, p.y * size.height) }
                }
                val highlighter = type == AnnotationType.HIGHLIGHTER
                // Width is relative to page width: on a 1000 px page the highlighter is 35 px and
                // the pen 6 px. The highlighter's alpha of 0.32 lets the text show through.
                drawPath(
                    path,
                    color.copy(alpha = if (highlighter) 0.32f else 1f),
                    style = Stroke(
                        width = size.width * if (highlighter) 0.035f else 0.006f,
                        cap = if (highlighter) StrokeCap.Square else StrokeCap.Round,
                    ),
                )
            }
            // toInt recovers the ARGB value from the stored Long.
            annotations.forEach { stroke(it.type, Color(it.color.toInt()), it.points) }
            // The stroke in progress is drawn last, on top of the saved ones.
            drawingTool?.let { stroke(it, if (it == AnnotationType.HIGHLIGHTER) highlightColor else penColor, current.toList()) }
        }
    }
}

/**
 * Asks for a password and hands the entered text to onSubmit. The text is kept only in local
 * state.
 */
@Composable
private fun PasswordPrompt(wrongPassword: Boolean, onSubmit: (String) -> Unit) {
    var password by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("This PDF is protected.", style = MaterialTheme.typography.titleMedium)
        if (wrongPassword) Text("That password is not right.", color = MaterialTheme.colorScheme.error)
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            singleLine = true,
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled until something has been typed.
        Button(onClick = { onSubmit(password) }, enabled = password.isNotEmpty()) { Text("Open") }
    }
}

/**
 * Collects a 1-based page number and reports it to onGo as a 0-based index.
 */
@Composable
private fun GoToPageDialog(pageCount: Int, onDismiss: () -> Unit, onGo: (Int) -> Unit) {
    var text by remember { mutableStateOf("") }
    // Input is filtered to digits only. The value is null unless it parses and lies in
    // 1..pageCount, so "" or "0" disables Go.
    val page = text.toIntOrNull()?.takeIf { it in 1..pageCount }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = PdfViewerScreenSingletons.goToPageTitle,
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.filter(Char::isDigit) },
                singleLine = true,
                label = { Text("Page (1\u2013$pageCount)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        },
        confirmButton = { TextButton(onClick = { page?.let { onGo(it - 1) } }, enabled = page != null, content = PdfViewerScreenSingletons.goLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = PdfViewerScreenSingletons.cancelLabel) },
    )
}
