/*
 * Shows a local file as a read-only hex dump, one 4096-byte page at a time. The screen keeps the
 * current page index in Compose state, and a LaunchedEffect keyed on that index calls readPage to
 * fill the row list. readPage opens the file on the IO dispatcher, reads only that page's bytes
 * and turns each 16-byte slice into a HexRowData with its absolute offset, hex text and ASCII
 * text. The screen body then shows a loading state, an error card or a lazy list of
 * offset/hex/ASCII rows, depending on the loading and error state.
 */
package unnamed

import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight

/** Fixed width of the offset column in each hex row. */
private val offsetColumnWidth: Dp = 92.dp

/**
 * Reads one 4096-byte page of 16-byte rows starting at [offset] on the IO
 * dispatcher. Returns an empty list when [offset] is at/past end of file.
 */
private suspend fun readPage(file: File, offset: Long): List<HexRowData> =
    withContext(Dispatchers.IO) {
        // The file is opened again for each page, and use closes it even on the early return
        // below, because use is inline and closes in a finally block.
        RandomAccessFile(file, "r").use { raf ->
            val available = (raf.length() - offset).coerceAtLeast(0L)
            // The read is capped at one page, so only the last page can be short: a 10000-byte
            // file read at offset 8192 has 1808 bytes available, which gives 113 full rows.
            val toRead = (available.coerceAtMost(4096L)).toInt()
            // This also covers an offset past the end, because available was clamped to 0 above.
            if (toRead <= 0) return@withContext emptyList()
            val buffer = ByteArray(toRead)
            // If the file shrinks after length() was read, readFully throws EOFException, and that
            // reaches the screen's generic catch.
            raf.seek(offset)
            raf.readFully(buffer)

            // Each chunk of up to 16 bytes becomes one row, and its index inside the page gives
            // its offset.
            buffer
                .asList()
                .chunked(16)
                .mapIndexed { rowIndex, rowBytes ->
                    val hex = buildString {
                        // With a full row this gives 16 two-digit tokens with single spaces and a
                        // double space after the eighth, and trim then drops the trailing space,
                        // leaving 48 characters.
                        rowBytes.forEachIndexed { index, byte ->
                            val value = byte.toInt() and 0xFF
                            append(value.toString(16).padStart(2, '0').uppercase(Locale.ROOT))
                            append(' ')
                            if (index == 7) append(' ') // visual gap between the two halves
                        }
                        // The count is 0 for every row except a short last row.
                        val missing = 16 - rowBytes.size
                        repeat(missing) { pad ->
                            append("  ")
                            append(' ')
                            // rowBytes.size + pad is the column position that this blank stands
                            // for, so the extra gap is added at the same column 7 that the byte
                            // loop uses.
                            if (rowBytes.size + pad == 7) append(' ')
                        }
                    }.trim()

                    // Printable ASCII from space to tilde is shown as is, and every other byte,
                    // including 0x7F and all values above it, is shown as a dot.
                    val ascii = buildString {
                        rowBytes.forEach { byte ->
                            val value = byte.toInt() and 0xFF
                            append(if (value in 0x20..0x7E) value.toChar() else '.')
                        }
                        // Pad a short last row so the ASCII column keeps its width.
                        repeat(16 - rowBytes.size) { append(' ') }
                    }

                    // Offsets are absolute within the file: row 3 of the page at 8192 has offset
                    // 8192 + 48 = 8240.
                    HexRowData(
                        offset = offset + rowIndex * 16,
                        hex = hex,
                        ascii = ascii
                    )
                }
        }
    }

/**
 * Read-only, offset-paginated hex viewer for a local file ([RandomAccessFile]);
 * reports background-read failures via user-facing text rather than
 * propagating them as exceptions.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun HexViewerScreen(path: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // All per-file values are keyed on path, so a new path builds a new File and length.
    val file = remember(path) { File(path) }
    // Any exception while reading the length falls back to 0, so the screen then treats the file
    // as empty.
    val fileLength = remember(path) { runCatching { file.length() }.getOrDefault(0L) }
    val pageCount = remember(fileLength) {
        // This is ceiling division, so 4097 bytes gives (4097 + 4095) / 4096 = 2 pages. An empty
        // file still counts as one page, so the title reads "page 1 of 1" and the list is empty.
        if (fileLength == 0L) 1 else ((fileLength + 4095L) / 4096L).toInt()
    }

    // Keying on path resets the page to 0 and clears old rows and errors when another file is
    // opened.
    var pageIndex by remember(path) { mutableIntStateOf(0) }
    var rows by remember(path) { mutableStateOf<List<HexRowData>>(emptyList()) }
    var isLoading by remember(path) { mutableStateOf(true) }
    var errorText by remember(path) { mutableStateOf<String?>(null) }

    // A change to pageIndex cancels the read that is still running and starts a new one for the
    // new page.
    LaunchedEffect(path, pageIndex) {
        // These flags are reset before each read so an error from an earlier page does not stay on
        // screen.
        isLoading = true
        errorText = null
        try {
            // The page number becomes a byte offset: page index 2 reads from 8192.
            rows = readPage(file, pageIndex.toLong() * 4096L)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that fast page changes end the old coroutine instead of
            // showing a cancellation message as a read error.
            throw cancelled
        } catch (failure: Throwable) {
            // Record display text rather than rethrowing in the coroutine body.
            rows = emptyList()
            // A failure without a message falls back to the fixed sentence.
            errorText = failure.message ?: "This file couldn't be read."
        } finally {
            // A cancelled run leaves isLoading as it is, because the run that replaced it has
            // already set it to true.
            if (isActive) isLoading = false
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                text = file.name,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                text = "${FormatHelper.formatFileSize(fileLength)} \u00b7 page ${pageIndex + 1} of $pageCount",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    actions = {
                        // Page navigation for files larger than one page.
                        IconButton(
                            onClick = { if (pageIndex > 0) pageIndex -= 1 },
                            enabled = pageIndex > 0,
                            shapes = IconButtonDefaults.shapes()
                        ) {
                            Icon(Icons.Filled.ChevronLeft, contentDescription = "Previous page")
                        }
                        IconButton(
                            onClick = { if (pageIndex < pageCount - 1) pageIndex += 1 },
                            enabled = pageIndex < pageCount - 1,
                            shapes = IconButtonDefaults.shapes()
                        ) {
                            Icon(Icons.Filled.ChevronRight, contentDescription = "Next page")
                        }
                    },
                    colors = topBarColors()
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface
    ) { inner ->
        when {
            // The order of checks matters: loading wins over an error, and rows are shown only
            // when neither is set.
            isLoading -> Box(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentAlignment = Alignment.Center
            ) {
                LoadingState("Reading bytes\u2026")
            }
            errorText != null -> Box(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    modifier = Modifier.padding(Dimens.screenPadding),
                    shape = AppShapes.card,
                    color = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                ) {
                    Text(
                        text = errorText.orEmpty(),
                        modifier = Modifier.padding(Dimens.screenPadding),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            else -> {
                // The whole list scrolls sideways so wide hex rows are not clipped, and the
                // Scaffold insets are added to contentPadding instead of to a padding modifier.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .horizontalScroll(rememberScrollState()),
                    contentPadding = PaddingValues(
                        start = Dimens.screenPadding,
                        top = inner.calculateTopPadding() + Dimens.listTopPadding,
                        end = Dimens.screenPadding,
                        bottom = inner.calculateBottomPadding() + Dimens.listBottomPadding
                    )
                ) {
                    item(key = "header") {
                        HorizontalDivider()
                    }
                    // Offsets are unique within a page, so they are stable keys for the rows.
                    items(rows, key = { it.offset }) { row ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The offset is padded to at least eight uppercase hex digits, so 8240
                            // shows as 00002030, and padStart never cuts off larger offsets.
                            Text(
                                text = row.offset.toString(16).padStart(8, '0').uppercase(Locale.ROOT),
                                modifier = Modifier.width(offsetColumnWidth),
                                color = MaterialTheme.colorScheme.primary,
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                text = row.hex,
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // A fixed gap separates the hex column from the ASCII column.
                            Spacer(modifier = Modifier.width(Dimens.columnGap))
                            Text(
                                text = row.ascii,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}
