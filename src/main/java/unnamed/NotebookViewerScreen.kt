/*
 * Shows one notebook file: NotebookViewerScreen creates a NotebookReader for the path and reads it
 * on the IO dispatcher, updating a ViewState with load progress. It then swaps in a loaded
 * notebook or a mapped error, and deletes the reader's cache directory when the screen leaves
 * composition or the load is cancelled. A loaded notebook is flattened by buildRows into header,
 * markdown, code, output, raw and footer rows, which NotebookContent renders in a LazyColumn, one
 * composable per row kind. Output images are decoded off the main thread at a power-of-two sample
 * size chosen from the window width and a height cap. The kernel language name is normalized once
 * for highlighting and once for the label on code cells.
 */
package unnamed

import android.graphics.BitmapFactory
import android.text.format.Formatter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.MaterialShapes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Renders the notebook as a lazy list of header, cell and output rows.
 */
@Composable
internal fun NotebookContent(
    notebook: Notebook,
    onOpenExternal: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The flattened row list is rebuilt only when a different notebook instance arrives, not on
    // every recomposition.
    val rows = remember(notebook) { buildRows(notebook) }
    // Both language lookups are keyed on the raw kernel name, so they rerun only if that name
    // changes.
    val language = remember(notebook.languageName) { highlightLanguage(notebook.languageName) }
    val kernelLanguage = remember(notebook.languageName) { displayLanguage(notebook.languageName) }
    val colorScheme = MaterialTheme.colorScheme
    // Colors are passed by position from the current theme; primary fills both the first and the
    // last slot.
    val colors = NotebookTextStyle(
        colorScheme.primary,
        colorScheme.tertiary,
        colorScheme.onSurfaceVariant,
        colorScheme.secondary,
        colorScheme.primary,
    )
    // The larger bottom padding keeps the last row, often the truncation footer, clear of the
    // list's end.
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(
            start = NotebookSpacing.large,
            top = NotebookSpacing.small,
            end = NotebookSpacing.large,
            bottom = NotebookSpacing.listBottom,
        ),
    ) {
        // The row's class is used as the content type, so the lazy list reuses compositions only
        // between rows of the same kind.
        items(count = rows.size, contentType = { index -> rows[index]::class }) { index ->
            when (val row = rows[index]) {
                is NotebookRow.Header -> NotebookHeader(row)
                is NotebookRow.Markdown -> MarkdownBlockView(row.block)
                is NotebookRow.Code -> CodeCell(row.cell, language, colors, kernelLanguage, onOpenExternal)
                is NotebookRow.Output -> CellOutput(row.output, onOpenExternal)
                is NotebookRow.Raw -> RawCell(row.cell, onOpenExternal)
                // Footer is a singleton object, so it is matched by equality rather than with an
                // is check.
                NotebookRow.Footer -> IncompleteNotice(onOpenExternal)
            }
        }
    }
}

/**
 * Builds a styled notebook view for one file.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun NotebookViewerScreen(
    path: String,
    onBack: () -> Unit,
    onOpenExternal: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The file entry, the reader and the view state are all keyed on path; a new path discards
    // them and restarts from Loading(null), which shows no progress bar.
    val context = LocalContext.current
    val entry = remember(path) { fileItemFromPath(path) }
    val reader = remember(path) { NotebookReader(context) }
    var state by remember(path) { mutableStateOf<ViewState>(ViewState.Loading(null)) }
    // Keyed on the reader: when the path changes, the old reader's effect is disposed and its
    // cache directory is deleted before the new one is used.
    DisposableEffect(reader) {
        onDispose { reader.deleteCacheDir() }
    }
    // Restarts for each new reader; the progress callback runs inside the IO context and writes
    // Loading(progress) into state as the read advances.
    LaunchedEffect(reader) {
        val result = try {
            val notebook = withContext(Dispatchers.IO) {
                reader.read(path) { progress -> state = ViewState.Loading(progress) }
            }
            ViewState.Loaded(notebook)
        } catch (error: NotebookException) {
            ViewState.Error(error.kind)
        } catch (error: CancellationException) {
            reader.deleteCacheDir()
            throw error
        }
        // Assigned after the try, so Loaded or Error replaces whatever Loading progress was last
        // written.
        state = result
    }
    // Share and open-with both act on the single entry derived from the path.
    val onShare: () -> Unit = {
        FileUris.shareFile(context, listOf(entry))
    }
    val onOpenFile: () -> Unit = {
        FileUris.openFile(context, entry)
    }
    // The overflow menu holds only the open-externally action, which defers to the caller's
    // callback.
    val actions = listOf(
        ActionItem(
            icon = Icons.AutoMirrored.Filled.OpenInNew,
            label = stringResource(R.string.notebook_open_external),
            action = { onOpenExternal() },
        ),
    )
    // The scaffold title is the file entry's name; the body below switches on the current view
    // state.
    ViewerScaffold(entry.name, onBack, onShare, onOpenFile, modifier, menuItems = actions) {
        when (val current = state) {
            is ViewState.Loading -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(NotebookSpacing.extraLarge),
                verticalArrangement = Arrangement.spacedBy(NotebookSpacing.medium, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BusyState(stringResource(R.string.notebook_loading))
                // Copied to a local so the null check can smart-cast it for the progress lambda; a
                // null progress shows only the busy message, with no bar.
                val fraction = current.progress
                if (fraction != null) {
                    LinearWavyProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth(0.6f),
                    )
                }
            }
            is ViewState.Error -> when (current.reason) {
                // The byte count is turned into a short, locale-aware size string for the message;
                // it is a literal here and is not tied to any constant in this file.
                ErrorKind.TOO_LARGE -> EmptyState(
                    title = stringResource(R.string.notebook_too_large_title),
                    description = stringResource(
                        R.string.notebook_too_large_message,
                        Formatter.formatShortFileSize(context, 209715200L),
                    ),
                    modifier = Modifier.fillMaxSize(),
                    icon = Icons.AutoMirrored.Outlined.MenuBook,
                    actionLabel = stringResource(R.string.notebook_open_external),
                    onAction = onOpenExternal,
                    secondaryLabel = stringResource(R.string.open_with),
                    onSecondary = onOpenFile,
                )
                // An unreadable file offers only open-with, with no open-externally button.
                ErrorKind.UNREADABLE -> EmptyState(
                    title = stringResource(R.string.notebook_unreadable_title),
                    description = stringResource(R.string.notebook_unreadable_message),
                    modifier = Modifier.fillMaxSize(),
                    icon = Icons.AutoMirrored.Outlined.MenuBook,
                    actionLabel = stringResource(R.string.open_with),
                    onAction = onOpenFile,
                )
                // Shares the unreadable title but uses its own message and offers both
                // open-externally and open-with.
                ErrorKind.NOT_A_NOTEBOOK -> EmptyState(
                    title = stringResource(R.string.notebook_unreadable_title),
                    description = stringResource(R.string.notebook_not_a_notebook_message),
                    modifier = Modifier.fillMaxSize(),
                    icon = Icons.AutoMirrored.Outlined.MenuBook,
                    actionLabel = stringResource(R.string.notebook_open_external),
                    onAction = onOpenExternal,
                    secondaryLabel = stringResource(R.string.open_with),
                    onSecondary = onOpenFile,
                )
            }
            is ViewState.Loaded -> {
                val notebook = current.notebook
                // The empty state appears only when there are no cells and nothing was cut off; a
                // truncated notebook with zero cells still renders the header and the incomplete
                // footer.
                if (notebook.cells.isEmpty() && !notebook.truncated) {
                    EmptyState(
                        title = stringResource(R.string.notebook_empty_title),
                        description = stringResource(R.string.notebook_empty_message),
                        modifier = Modifier.fillMaxSize(),
                        icon = Icons.AutoMirrored.Outlined.MenuBook,
                    )
                } else {
                    NotebookContent(
                        notebook = notebook,
                        onOpenExternal = onOpenExternal,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}

/**
 * Produces the header first, then each cell in order, then an optional footer.
 */
private fun buildRows(notebook: Notebook): List<NotebookRow> {
    // Capacity guesses one row per cell plus one output each, plus header and footer; for example,
    // 3 cells reserve 8 slots. Extra blocks or outputs simply grow the list.
    val out = ArrayList<NotebookRow>(notebook.cells.size * 2 + 2)
    // The header count is the number of cells of every kind, not the number of rows produced.
    out += NotebookRow.Header(notebook.displayName, notebook.cells.size)
    // Markdown cells are trimmed of leading and trailing Blank blocks, and only the first
    // remaining block is flagged true. For example, [Blank, Heading, Blank, Para, Blank] yields
    // Heading(true), Blank(false), Para(false). An all-blank cell adds no rows.
    notebook.cells.forEach { element ->
        when (element) {
            is NotebookCell.MarkdownCellData -> element.blocks
                .dropWhile { it == Block.Blank }
                .dropLastWhile { it == Block.Blank }
                .forEachIndexed { index, value ->
                    out += NotebookRow.Markdown(value, index == 0)
                }
            is NotebookCell.CodeCellData -> {
                // A code cell row is followed directly by one row per output, in output order, so
                // outputs render beneath their source.
                out += NotebookRow.Code(element)
                element.outputs.forEach { item ->
                    out += NotebookRow.Output(item)
                }
            }
            is NotebookCell.RawCellData -> out += NotebookRow.Raw(element)
        }
    }
    // The footer is appended last, and only for a truncated notebook.
    if (notebook.truncated) out += NotebookRow.Footer
    return out
}

@Composable
private fun NotebookHeader(value: NotebookRow.Header) {
    // The polygon shape is remembered without keys, so it is built once per header composition.
    val iconShape = remember { PolygonShape(MaterialShapes.Sunny) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = NotebookSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 44dp badge clipped to the polygon shape and filled with the primary container
        // color.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(iconShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.MenuBook,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        Column(modifier = Modifier.padding(start = NotebookSpacing.medium)) {
            // A null title falls back to the localized untitled string.
            Text(
                text = value.title ?: stringResource(R.string.notebook_untitled),
                style = MaterialTheme.typography.titleMediumEmphasized,
            )
            // The count comes from a formatted string resource with the header's cell count as its
            // argument.
            Text(
                text = stringResource(R.string.notebook_cell_count, value.cellCount),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun RawCell(cell: NotebookCell.RawCellData, onOpenExternal: () -> Unit) {
    // Raw cells are shown as plain monospace text, with no highlighting, on a lower-contrast
    // surface than code cells.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = NotebookSpacing.medium),
        shape = CELL_SHAPE,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Column {
            SelectionContainer {
                // With soft wrap off, long lines keep their layout and are reached by scrolling
                // sideways rather than wrapping.
                Text(
                    text = cell.text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(NotebookSpacing.medium),
                    softWrap = false,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = CodeFontFamily),
                )
            }
            if (cell.truncated) {
                // The shortened note appears only when the raw text was truncated.
                ShortenedNote(onOpenExternal)
            }
        }
    }
}

@Composable
private fun CodeCell(
    cell: NotebookCell.CodeCellData,
    language: CodeLang,
    colors: NotebookTextStyle,
    kernelLanguage: String?,
    onOpenExternal: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = NotebookSpacing.medium),
        shape = CELL_SHAPE,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = NotebookSpacing.medium, top = NotebookSpacing.small, end = NotebookSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A missing execution count prints a space between the brackets, so null gives "[
                // ]:" and 5 gives "[5]:".
                Text(
                    text = "[${cell.executionCount ?: " "}]:",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium.copy(fontFamily = CodeFontFamily),
                )
                // The weighted spacer pushes the language label to the end of the row; when the
                // label is null nothing is drawn after it.
                Spacer(Modifier.weight(1f))
                kernelLanguage?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Highlighting reruns only when the source, language or color set changes;
            // CODE_FENCE_MAX_CHARS is handed to the highlighter as its last argument.
            val highlighted = remember(cell.source, language, colors) {
                LanguageHighlighter.highlight(cell.source, language, colors, CODE_FENCE_MAX_CHARS)
            }
            SelectionContainer {
                Text(
                    text = highlighted,
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = NotebookSpacing.medium, vertical = NotebookSpacing.small),
                    softWrap = false,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = CodeFontFamily),
                )
            }
            // The shortened note sits under the source, only when the source was truncated.
            if (cell.sourceTruncated) {
                ShortenedNote(onOpenExternal)
            }
        }
    }
}

@Composable
private fun CellOutput(
    output: OutputItem,
    onOpenExternal: () -> Unit,
) {
    // All output kinds share this full-width modifier with a small top gap below the cell above.
    val modifier = Modifier.fillMaxWidth().padding(top = NotebookSpacing.extraSmall)
    when (output) {
        is OutputItem.TextOutput -> {
            val colorScheme = MaterialTheme.colorScheme
            // The stream kind picks the colors: NORMAL is transparent on onSurface, STDERR is the
            // error container at 45 percent alpha, and ERROR uses the opaque error container.
            val (background, foreground) = when (output.stream) {
                OutputItem.StreamKind.NORMAL -> Color.Transparent to colorScheme.onSurface
                OutputItem.StreamKind.STDERR -> colorScheme.errorContainer.copy(alpha = 0.45f) to colorScheme.onErrorContainer
                OutputItem.StreamKind.ERROR -> colorScheme.errorContainer to colorScheme.onErrorContainer
            }
            Surface(
                modifier = modifier,
                shape = CELL_OUTPUT_SHAPE,
                color = background,
                contentColor = foreground,
            ) {
                Column {
                    SelectionContainer {
                        Text(
                            text = output.text,
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = NotebookSpacing.medium, vertical = NotebookSpacing.small),
                            softWrap = false,
                            style = MaterialTheme.typography.bodySmall.copy(fontFamily = CodeFontFamily),
                        )
                    }
                    // The shortened note appears inside the output surface, only when the text was
                    // shortened.
                    if (output.isShortened) {
                        ShortenedNote(onOpenExternal)
                    }
                }
            }
        }
        is OutputItem.LinesOutput -> {
            // Line outputs are rendered as a padded column of markdown blocks, one per line entry.
            Column(modifier = modifier.padding(horizontal = NotebookSpacing.medium)) {
                output.lines.forEach { line ->
                    MarkdownBlockView(line)
                }
            }
        }
        is OutputItem.ImageOutput -> OutputImage(output, modifier)
        is OutputItem.MessageOutput -> when (output.kind) {
            // Interactive outputs are not rendered; a notice with a touch icon is shown instead.
            OutputItem.MessageKind.INTERACTIVE -> OutputNotice(
                icon = Icons.Default.TouchApp,
                message = stringResource(R.string.notebook_output_interactive),
                modifier = modifier,
            )
            // Same notice layout as a failed image decode, so both cases look alike.
            OutputItem.MessageKind.IMAGE_UNAVAILABLE -> OutputNotice(
                icon = Icons.Default.BrokenImage,
                message = stringResource(R.string.notebook_image_unavailable),
                modifier = modifier,
            )
        }
    }
}

@Composable
private fun OutputImage(image: OutputItem.ImageOutput, modifier: Modifier) {
    // The window width in pixels is coerced to at least 1 so the sampling loop in
    // decodeScaledBitmap can end; with 0, width / (sampleSize * 2) >= 0 would always hold.
    val maxWidth = LocalWindowInfo.current.containerSize.width.coerceAtLeast(1)
    // Decoding starts in Loading and restarts whenever the image file or the available width
    // changes.
    val loadState by produceState<ImageLoadState>(ImageLoadState.Loading, image.file, maxWidth) {
        val bitmap = withContext(Dispatchers.IO) { decodeScaledBitmap(image, maxWidth) }
        value = if (bitmap != null) ImageLoadState.Loaded(bitmap) else ImageLoadState.Failed
    }
    // Only a failed decode shows the notice; while loading, an empty white surface holds the final
    // size so the layout does not jump when the bitmap arrives.
    if (loadState == ImageLoadState.Failed) {
        OutputNotice(
            icon = Icons.Default.BrokenImage,
            message = stringResource(R.string.notebook_image_unavailable),
            modifier = modifier,
        )
    } else {
        // The ratio comes from the declared size and is clamped to 0.25..20; for example, 100x1000
        // gives 0.1, which becomes 0.25, and a zero height gives infinity, which becomes 20.
        val aspectRatio = (image.width.toFloat() / image.height)
            .coerceIn(MIN_IMAGE_ASPECT_RATIO, MAX_IMAGE_ASPECT_RATIO)
        Box(modifier = modifier) {
            // The pixel width is used as a dp cap, so narrow images keep that width while wider
            // ones fill the row.
            Surface(
                modifier = Modifier
                    .widthIn(max = image.width.dp)
                    .fillMaxWidth()
                    .aspectRatio(aspectRatio),
                shape = CELL_OUTPUT_SHAPE,
                color = Color.White,
            ) {
                (loadState as? ImageLoadState.Loaded)?.let {
                    // ContentScale.Fit keeps the whole bitmap visible inside the aspect-ratio box.
                    Image(
                        bitmap = it.bitmap,
                        contentDescription = stringResource(R.string.notebook_output_image),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
}

@Composable
private fun OutputNotice(
    icon: ImageVector,
    message: String,
    modifier: Modifier,
) {
    // An 18dp icon and a small text line in muted colors, used for outputs that have no visual to
    // show.
    Row(
        modifier = modifier.padding(horizontal = NotebookSpacing.medium, vertical = NotebookSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(NotebookSpacing.small))
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ShortenedNote(onOpenExternal: () -> Unit) {
    // The text takes the leftover width through its weight, so the open-externally button always
    // sits at the row's end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = NotebookSpacing.medium, end = NotebookSpacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.ContentCut,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.notebook_output_shortened),
            modifier = Modifier.weight(1f).padding(start = NotebookSpacing.small),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Opens the whole notebook externally, not just the shortened part.
        TextButton(onClick = onOpenExternal, shapes = ButtonDefaults.shapes()) {
            Text(stringResource(R.string.notebook_open_external))
        }
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun IncompleteNotice(onOpenExternal: () -> Unit) {
    // Rendered once as the last list row when the notebook was truncated, with a larger top gap
    // and corner radius than cells.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = NotebookSpacing.large),
        shape = CELL_NOTICE_SHAPE,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(
                start = NotebookSpacing.large,
                top = NotebookSpacing.medium,
                end = NotebookSpacing.small,
                bottom = NotebookSpacing.extraSmall,
            ),
        ) {
            Text(
                text = stringResource(R.string.notebook_incomplete),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The button is aligned to the end of the column, under the message.
            TextButton(
                onClick = onOpenExternal,
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.align(Alignment.End),
            ) {
                Text(stringResource(R.string.notebook_open_external))
            }
        }
    }
}

/**
 * Decodes the output image with a power-of-two sample size so that its width stays near
 * [maxWidth] and its height does not exceed [MAX_OUTPUT_IMAGE_DIMENSION]; null when decoding fails.
 */
private fun decodeScaledBitmap(
    output: OutputItem.ImageOutput,
    maxWidth: Int,
): ImageBitmap? = runCatching {
    // The first loop doubles the sample size while halving again would still leave the width at or
    // above maxWidth. For example, width 4000 with maxWidth 1080: 4000/2 = 2000 ≥ 1080 gives 2,
    // then 4000/4 = 1000 stops, so about 2000px is decoded.
    var sampleSize = 1
    while (output.width / (sampleSize * 2) >= maxWidth) {
        sampleSize *= 2
    }
    // The height is then capped using the declared height. For example, height 10000 at sample
    // size 2 is 5000 > 4096, so the size becomes 4 (2500).
    while (output.height / sampleSize > MAX_OUTPUT_IMAGE_DIMENSION) {
        sampleSize *= 2
    }
    val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    // A null from decodeFile, or any throwable caught by runCatching, results in null, which the
    // caller treats as a failed image.
    BitmapFactory.decodeFile(output.file.path, options)?.asImageBitmap()
}.getOrNull()

/**
 * The name is lowercased with Locale.ROOT and trimmed, then known aliases map to short keys; for
 * example, "Python3 " becomes "py".
 */
private fun highlightLanguage(language: String?): CodeLang {
    val value = language?.lowercase(Locale.ROOT)?.trim()
    return LanguageHighlighter.languageFor(when (value) {
        "python", "python3", "ipython", "ipython3", "pyspark" -> "py"
        "bash", "sh", "shell", "zsh" -> "sh"
        "c#", "csharp", ".net (c#)" -> "cs"
        "javascript", "node", "nodejs" -> "js"
        "typescript" -> "ts"
        "c++", "cpp", "c++11", "c++14", "c++17", "c++20", "xcpp" -> "cpp"
        "ruby" -> "rb"
        "rust" -> "rs"
        "kotlin" -> "kt"
        "powershell", "pwsh" -> "ps1"
        else -> value.orEmpty().ifEmpty { "py" }
    })
}

/**
 * Gives the label for code cells. Known names get fixed spellings; any other name is capitalized,
 * so "scala" becomes "Scala" and "pyspark" becomes "Pyspark".
 */
private fun displayLanguage(language: String?): String? {
    val value = language?.lowercase(Locale.ROOT)?.trim()
    return when (value) {
        "python", "python3", "ipython", "ipython3" -> "Python"
        "c#", "csharp" -> "C#"
        "c++", "cpp", "xcpp" -> "C++"
        "javascript", "nodejs", "node" -> "JavaScript"
        "typescript" -> "TypeScript"
        "r" -> "R"
        "sql" -> "SQL"
        "julia" -> "Julia"
        // A null name, or one that is blank after trimming, yields no label.
        null, "" -> null
        else -> value.replaceFirstChar { it.uppercaseChar() }
    }
}

/**
 * Corner radii differ by role: 16dp for cells, 20dp for the incomplete notice and 12dp for
 * outputs.
 */
private val CELL_SHAPE = RoundedCornerShape(16.dp)
private val CELL_NOTICE_SHAPE = RoundedCornerShape(20.dp)
private val CELL_OUTPUT_SHAPE = RoundedCornerShape(12.dp)
/**
 * These clamp the output image box so that very tall or very wide declared sizes still get a
 * usable frame.
 */
private const val MIN_IMAGE_ASPECT_RATIO = 0.25f
private const val MAX_IMAGE_ASPECT_RATIO = 20f
/**
 * A cap on decoded height, in pixels after sampling.
 */
private const val MAX_OUTPUT_IMAGE_DIMENSION = 4096
private const val CODE_FENCE_MAX_CHARS = 30000
