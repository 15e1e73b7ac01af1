/*
 * Shows a SQLite database file as a list of its tables, then one selected table's rows a page at a
 * time. rememberUiState owns every state holder, the file picker and two effects: picking a
 * document copies it into the cache and sets path, a new path lists the tables, and a new selected
 * table or offset reads one page. The title bar, paging buttons, back button and content all
 * receive the same MutableState holders and write them directly; those writes restart the keyed
 * effects, which do the actual reads. Back first leaves table detail by clearing the selection,
 * page and offset, and only the top-bar button goes on to call onBack.
 */
package unnamed

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.TableRows
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.math.max

/**
 * Rows per page, used as the step for each paging move and to decide whether a next page exists.
 * Offsets change only by this step or reset to 0, so they stay multiples of it.
 */
private const val PAGE_SIZE = 50

/**
 * Entry point: builds the state for this path and hands each holder to the scaffold unchanged, so
 * the nested composables share one set of holders.
 */
@Composable
fun SqliteViewerScreen(
    path: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // All holders except the inspector are remembered with this path as their key, so calling the
    // screen with a different path starts from empty state.
    val ui = rememberUiState(path)
    ViewerScaffold(
        modifier = modifier,
        selectedTable = ui.selectedTable,
        tableData = ui.tableData,
        loading = ui.loading,
        error = ui.error,
        path = ui.path,
        tables = ui.tables,
        onBack = onBack,
        offset = ui.offset,
        launcher = ui.launcher
    )
}

// --- ViewerScaffold ---
@Composable
internal fun ViewerScaffold(
    modifier: Modifier,
    selectedTable: MutableState<TableInfo?>,
    tableData: MutableState<TablePage?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    path: MutableState<String>,
    tables: MutableState<List<TableInfo>>,
    onBack: () -> Unit,
    offset: MutableIntState,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    // The top bar and the content get the same holders, so a page change made in the bar's actions
    // is seen by the content once the page read finishes.
    Scaffold(
        modifier = modifier,
        topBar = {
            ViewerTitleBar(
                selectedTable = selectedTable,
                tableData = tableData,
                path = path,
                tables = tables,
                onBack = onBack,
                offset = offset
            )
        },
        containerColor = MaterialTheme.colorScheme.surface
    ) { innerPadding ->
        ViewerContent(
            innerPadding = innerPadding,
            tables = tables,
            offset = offset,
            selectedTable = selectedTable,
            tableData = tableData,
            path = path,
            error = error,
            launcher = launcher,
            loading = loading
        )
    }
}

// --- TopAppBar: title + status(rows/pages text) ---
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ViewerTitleBar(
    selectedTable: MutableState<TableInfo?>,
    tableData: MutableState<TablePage?>,
    path: MutableState<String>,
    tables: MutableState<List<TableInfo>>,
    onBack: () -> Unit,
    offset: MutableIntState,
) {
    TopBarContainer {
        // The title shows the table name while a table is selected, and otherwise the database
        // file name; the subtitle shows a row range or a table count.
        TopAppBar(
            title = {
                Column {
                    // A blank path has the empty string as its name, so the fallback title
                    // appears. A picked document is shown by its cache copy's name, for example
                    // dbview-1700000000000.db, not by the name it had in the picker.
                    val fileName = File(path.value).name.ifBlank { "Database viewer" }
                    Text(
                        text = selectedTable.value?.name ?: fileName,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    val table = selectedTable.value
                    // The total prefers the loaded page's count and falls back to the row count
                    // from the table list while no page is held. For example, offset 50 with 50
                    // rows shown and 120 in total gives "rows 51–100 of 120".
                    val status = if (table != null) {
                        val data = tableData.value
                        val total = data?.totalRows ?: table.rowCount
                        val shown = data?.rows.orEmpty().size
                        "rows ${offset.intValue + 1}–${offset.intValue + shown} of $total"
                    } else {
                        "${tables.value.size} tables"
                    }
                    Text(
                        text = status,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            },
            navigationIcon = {
                ResetButton(
                    selectedTable = selectedTable,
                    tableData = tableData,
                    offset = offset,
                    onBack = onBack
                )
            },
            actions = {
                PageNavigation(
                    selectedTable = selectedTable,
                    tableData = tableData,
                    offset = offset
                )
            },
            colors = topBarColors()
        )
    }
}


// --- Error text shown inside the error card ---
@Composable
private fun ViewerMessage(
    error: MutableState<String?>
) {
    Text(
        text = error.value.orEmpty(),
        modifier = Modifier.padding(Spacing.medium),
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
private fun PickButtonLabel(path: MutableState<String>) {
    Text(if (path.value.isBlank()) "Choose a database" else "Choose another")
}

// --- Paging actions (only when viewing a table) ---
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PageNavigation(
    selectedTable: MutableState<TableInfo?>,
    tableData: MutableState<TablePage?>,
    offset: MutableIntState,
) {
    // Paging buttons appear only in table detail; the table list gets no actions.
    if (selectedTable.value != null) {
        // With no page loaded the total is 0, so next is disabled until a read succeeds. Previous
        // depends only on the offset.
        val total = tableData.value?.totalRows ?: 0L
        val canPrevious = offset.intValue > 0
        // Next needs at least one row beyond the current page. For example, offset 100 with 150
        // rows gives 150 < 150, so next is disabled; with 151 rows it is enabled.
        val canNext = offset.intValue + PAGE_SIZE < total

        IconButton(
            onClick = {
                onPagePrev(offset)
            },
            shapes = IconButtonDefaults.shapes(),
            enabled = canPrevious
        ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous page")
        }

        IconButton(
            onClick = {
                onPageNext(offset)
            },
            shapes = IconButtonDefaults.shapes(),
            enabled = canNext
        ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next page")
        }
    }
}

/**
 * Steps back one page, clamped at 0 so the offset never goes negative; for example, 50 becomes 0
 * and 0 stays 0.
 */
private fun onPagePrev(offset: MutableIntState) {
    offset.intValue = max(offset.intValue - PAGE_SIZE, 0)
}

/**
 * No upper bound here, because the button is only enabled when more rows exist. Changing the
 * offset restarts the page-read effect in rememberUiState.
 */
private fun onPageNext(offset: MutableIntState) {
    offset.intValue += PAGE_SIZE
}

// --- Back button: returns to the table list, or leaves the screen ---
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ResetButton(
    selectedTable: MutableState<TableInfo?>,
    tableData: MutableState<TablePage?>,
    offset: MutableIntState,
    onBack: () -> Unit,
) {
    // Back in the top bar: from table detail it returns to the list, and from the list it leaves
    // the screen through onBack.
    IconButton(
        onClick = {
            onReset(
                selectedTable = selectedTable,
                tableData = tableData,
                offset = offset,
                onBack = onBack
            )
        },
        shapes = IconButtonDefaults.shapes()
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

// --- Helpers ---
private fun onReset(
    selectedTable: MutableState<TableInfo?>,
    tableData: MutableState<TablePage?>,
    offset: MutableIntState,
    onBack: () -> Unit
) {
    // Clearing the page along with the selection means a later table never shows the previous
    // table's rows first. Resetting the offset makes the next table start at its first page. This
    // branch does the same as resetViewer, which the system back handler uses.
    if (selectedTable.value != null) {
        selectedTable.value = null
        tableData.value = null
        offset.intValue = 0
    } else {
        onBack()
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ViewerContent(
    innerPadding: PaddingValues,
    tables: MutableState<List<TableInfo>>,
    offset: MutableIntState,
    selectedTable: MutableState<TableInfo?>,
    tableData: MutableState<TablePage?>,
    path: MutableState<String>,
    error: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    loading: MutableState<Boolean>,
) {
    // A null page also means the page is still loading or its read failed.
    val noDataAvailable = tableData.value == null
    // This one flag covers both table listing and page reads, so it is also true while a page
    // loads in detail view.
    val isTableLoading = loading.value

    // One fixed width for every header cell and data cell keeps the columns aligned, because each
    // row is its own Row with no shared measuring.
    val cellWidth = 150.dp
    // Adds the scaffold's bar insets to the list padding, so the first and last items clear the
    // bars while the list itself still fills the screen.
    val contentPadding = PaddingValues(
        start = Spacing.medium,
        top = innerPadding.calculateTopPadding() + Spacing.small,
        end = Spacing.medium,
        bottom = innerPadding.calculateBottomPadding() + Spacing.large
    )

    // The order of these branches matters. The spinner and the error card replace the screen only
    // when there are no tables and no page data. A page read that fails while tables exist skips
    // both and lands in the detail branch, which then shows the error message.
    when {
        // The full-screen spinner appears only while nothing has been listed or read yet, which in
        // practice means the first open of a path.
        isTableLoading && tables.value.isEmpty() && noDataAvailable -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                LoadingState("Opening database…")
            }
        }

        // The error card keeps the picker button reachable when no table list exists to fall back
        // on.
        error.value != null && noDataAvailable && tables.value.isEmpty() -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    modifier = Modifier.padding(Spacing.medium),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                ) {
                    ViewerMessage(error = error)
                }
                Button(
                    onClick = { launcher.launch(arrayOf("*/*")) },
                    shapes = ButtonDefaults.shapes()
                ) {
                    PickButtonLabel(path = path)
                }
            }
        }

        // Table list, or the start screen when there is no list.
        selectedTable.value == null -> {
            // A blank path means no file has been chosen yet; a set path with an empty list means
            // listing succeeded but found nothing. A failed listing with no tables is caught by
            // the error branch above.
            if (tables.value.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(Spacing.medium),
                    verticalArrangement = Arrangement.spacedBy(Spacing.medium, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    EmptyState(
                        if (path.value.isBlank()) "Choose a database" else "No tables",
                        if (path.value.isBlank()) {
                            "Pick a .db, .sqlite or .sqlite3 file. You can also open one straight from the browser with ⋮ → Open as database."
                        } else {
                            "This database opened but contains no tables or views."
                        },
                        icon = Icons.Rounded.Storage
                    )
                    Button(
                        onClick = { launcher.launch(arrayOf("*/*")) },
                        shapes = ButtonDefaults.shapes()
                    ) {
                        PickButtonLabel(path = path)
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = contentPadding,
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Items are keyed by table name, and LazyColumn rejects duplicate keys, so
                    // each name in the list must be unique.
                    itemsIndexed(
                        items = tables.value,
                        key = { _, table -> table.name }
                    ) { index, table ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = groupedItemShape(index, tables.value.size),
                            color = MaterialTheme.colorScheme.surfaceContainerLow
                        ) {
                            ListItem(
                                headlineContent = {
                                    Text(text = table.name, fontFamily = FontFamily.Monospace)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                supportingContent = {
                                    Text(
                                        text = "${table.rowCount} rows" + if (table.isView) " · view" else ""
                                    )
                                },
                                leadingContent = {
                                    Icon(
                                        imageVector = if (table.isView) Icons.Rounded.Storage else Icons.Rounded.TableRows,
                                        contentDescription = null,
                                        modifier = Modifier.size(22.dp)
                                    )
                                },
                                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                            )
                        }
                        // The offset is reset before the table is set, and both writes happen in
                        // one click, so the page-read effect runs with the new table at offset 0
                        // rather than at an earlier table's page.
                        Button(
                            onClick = {
                                offset.intValue = 0
                                selectedTable.value = table
                            },
                            shapes = ButtonDefaults.shapes(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 2.dp, bottom = Spacing.extraSmall),
                            colors = ButtonDefaults.filledTonalButtonColors()
                        ) {
                            Text("Browse ${table.name}")
                        }
                    }
                }
            }
        }

        // ---- Table detail UI ----
        else -> {
            // Detail view for the selected table.
            val data = tableData.value
            // A null page means the read has not finished or has failed. An empty page means the
            // table has no rows, or the offset is past its last row.
            if (data == null || data.rows.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.Center
                ) {
                    EmptyState(
                        if (data == null && error.value != null) "Couldn't read this table" else "No rows here",
                        error.value?.takeIf { data == null } ?: "This table is empty, or this page is past the last row.",
                        icon = Icons.Rounded.TableRows
                    )
                }
            } else {
                // Horizontal scroll on the whole list moves the header and every row sideways
                // together, so wide tables stay aligned. The header is a list item, so it scrolls
                // away vertically with the rows.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .horizontalScroll(rememberScrollState()),
                    contentPadding = contentPadding
                ) {
                    // Header row
                    item(key = "columns") {
                        Row(
                            Modifier
                                .padding(bottom = Spacing.extraSmall)
                        ) {
                            // Header cells follow the page's column order; row cells are laid out
                            // in the same order, so they line up by index only.
                            data.columns.forEach { column ->
                                Text(
                                    text = column,
                                    modifier = Modifier
                                        .width(cellWidth)
                                        .padding(end = Spacing.small),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontFamily = FontFamily.Monospace,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        }
                    }

                    // Rows
                    itemsIndexed(data.rows) { rowIndex, cells ->
                        val rowColor = if (rowIndex % 2 == 0) {
                            MaterialTheme.colorScheme.surfaceContainerLow
                        } else {
                            MaterialTheme.colorScheme.surface
                        }
                        // Alternate rows get different backgrounds by their index within the
                        // current page, so the striping starts over on each page.
                        Surface(color = rowColor) {
                            Row(
                                Modifier
                                    .padding(vertical = Spacing.extraSmall)
                            ) {
                                // Each cell is cut to two lines with an ellipsis, so long values
                                // do not stretch a row beyond two lines.
                                cells.forEach { cell ->
                                    Text(
                                        text = cell,
                                        modifier = Modifier
                                            .width(cellWidth)
                                            .padding(end = Spacing.small),
                                        fontFamily = FontFamily.Monospace,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }

                    // Leaves extra space after the last row, on top of the bottom content padding.
                    item(key = "tail") {
                        Spacer(Modifier.height(Spacing.medium))
                    }
                }
            }
        }
    }
}

/**
 * Creates and keeps every holder the screen shares, and runs the effects that turn holder changes
 * into database reads.
 */
@Composable
private fun rememberUiState(
    initialPath: String
): UiState {
    // The inspector is remembered without a key, so one instance serves every path this screen
    // shows.
    val inspector = remember { SqliteInspector() }

    // Keyed on the initial path, so a new path argument from the caller replaces these holders
    // with fresh, empty ones.
    val tables = remember(initialPath) { mutableStateOf(emptyList<TableInfo>()) }
    val selectedTable = remember(initialPath) { mutableStateOf<TableInfo?>(null) }
    val tableData = remember(initialPath) { mutableStateOf<TablePage?>(null) }
    val offset = remember(initialPath) { mutableIntStateOf(0) }

    // Starts true when a path is given, so the first frame shows the spinner instead of the "No
    // tables" state before the listing effect has run.
    val loading = remember(initialPath) { mutableStateOf(initialPath.isNotBlank()) }
    val error = remember(initialPath) { mutableStateOf<String?>(null) }

    // Kept apart from initialPath because the picker replaces it while the caller's argument stays
    // the same.
    val path = remember(initialPath) { mutableStateOf(initialPath) }

    val context = LocalContext.current
    // Opens the system document picker; a cancelled pick returns a null uri and changes nothing.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri == null) return@rememberLauncherForActivityResult

            val result = runCatching {
                // The document is copied to a cache file because the inspector takes a file path,
                // not a content uri. The timestamp gives each pick a new path, so picking the same
                // document again still restarts the listing effect.
                val outFile = File(
                    context.cacheDir,
                    "dbview-${System.currentTimeMillis()}.db"
                )
                // A null stream from the resolver becomes an exception, so it takes the same
                // failure route as any copy error. The file is written fully before its path is
                // returned.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    outFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                } ?: throw IllegalStateException("Couldn't read the selected file.")
                // The copy's absolute path becomes the result. On success it replaces path, which
                // triggers a fresh table listing; on failure the old path and tables stay in
                // place.
                outFile.absolutePath
            }

            result.fold(
                onSuccess = { resolvedPath ->
                    path.value = resolvedPath
                    error.value = null
                },
                onFailure = { _ ->
                    error.value = "Couldn't open the selected file."
                }
            )
        }
    )

    // List tables when path changes
    LaunchedEffect(path.value) {
        // The path is read once into a local, so the whole run uses the value that started it.
        val nextPath = path.value
        // With no path, clear the list and stop the spinner so the start screen shows.
        if (nextPath.isBlank()) {
            tables.value = emptyList()
            loading.value = false
            return@LaunchedEffect
        }

        loading.value = true
        // A failure only sets the error and leaves the previous table list in place. The also
        // block runs after either outcome, so loading is cleared both ways.
        inspector.listTables(nextPath)
            .onSuccess {
                tables.value = it
                error.value = null
            }.onFailure {
                error.value = it.message
            }.also {
                loading.value = false
            }
    }

    // Read page when selection/offset changes
    LaunchedEffect(selectedTable.value, offset.intValue) {
        // With no table selected there is nothing to read; the effect just returns, and any page
        // already held was cleared by whatever cleared the selection.
        val table = selectedTable.value ?: return@LaunchedEffect

        // The previous page is not cleared before the read, so its rows stay visible until the new
        // page arrives.
        loading.value = true
        inspector.readPage(
            path = path.value,
            table = table.name,
            offset = offset.intValue
        ).onSuccess {
            tableData.value = it
            error.value = null
        }.onFailure {
            // A failed read drops the page, which sends detail view to its error state and
            // disables next.
            tableData.value = null
            error.value = it.message
        }.also {
            loading.value = false
        }
    }

    // Back affordance
    BackHandler(enabled = selectedTable.value != null) {
        // The system back handler is enabled only while a table is selected. From the table list,
        // system back is left to whatever handles it outside this screen.
        resetViewer(selectedTable, tableData, offset)
    }

    return UiState(
        tables = tables,
        selectedTable = selectedTable,
        tableData = tableData,
        offset = offset,
        loading = loading,
        error = error,
        path = path,
        launcher = launcher
    )
}

/**
 * Clears the same three holders as the first branch of onReset, in the same order.
 */
private fun resetViewer(
    selectedTable: MutableState<TableInfo?>,
    tableData: MutableState<TablePage?>,
    offset: MutableIntState
) {
    selectedTable.value = null
    tableData.value = null
    offset.intValue = 0
}

/**
 * Carries the holders themselves, not their values, so writes made by any composable reach the
 * effects in rememberUiState.
 */
private data class UiState(
    val tables: MutableState<List<TableInfo>>,
    val selectedTable: MutableState<TableInfo?>,
    val tableData: MutableState<TablePage?>,
    val offset: MutableIntState,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val path: MutableState<String>,
    val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>
)
