/*
 * Shows a spreadsheet, CSV or TSV file as a grid of sheets, with optional in-place cell editing,
 * undo and redo, and saving. Loading runs on the IO dispatcher inside a LaunchedEffect keyed by
 * path and reloadKey, and the result is held in `workbook`. Edits change that workbook's sheets in
 * place, and `revision` is bumped after each one so composition reads them again. Every edit is a
 * SheetChange that goes through recordEdit, which applies it forward and pushes it on the undo
 * stack; undo applies the same change backward. Saving first commits any pending cell text, then
 * sets `saving` to block edits while the write runs on IO, and after an in-place save it clears
 * the history and reloads.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Holds all viewer state for one file path. When onShare is given, it is offered only for CSV and
 * TSV files, under the edit-as-text menu entry, and receives the raw path.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpreadsheetViewerScreen(
    path: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onShare: ((String) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val entry = remember(path) { fileItemFromPath(path) }
    val file = remember(path) { File(path) }
    // True only for the extensions csv or tsv, in any case. For example "Data.TSV" gives "tsv" and
    // is true, and a name with no dot gives "" and is false. Locale.ROOT keeps the lowercasing the
    // same on every device locale.
    val isCsv = remember(path) {
        path.substringAfterLast('.', "").lowercase(Locale.ROOT) in setOf("csv", "tsv")
    }

    // This stays null both while loading and after a failed load, and loadFailed tells the two
    // apart for the content `when` further down.
    var workbook by remember { mutableStateOf<LoadedSheets?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // Incrementing this reruns the load effect. It is done after an in-place save so the screen
    // shows what was actually written.
    var reloadKey by remember { mutableIntStateOf(0) }
    var selectedSheet by remember { mutableIntStateOf(0) }
    // A counter bumped after every load and edit. Sheets are mutated in place, so SheetGrid and
    // hasUnsavedChanges read this value to notice changes that Compose would not otherwise see.
    var revision by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf(false) }
    // Zero-based (row, column) of the cell being edited; null means no cell is chosen yet in edit
    // mode.
    var selectedCell by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var editText by remember { mutableStateOf("") }
    // A non-null value opens the preview bottom sheet, and an empty string stands for an empty
    // cell.
    var cellPreview by remember { mutableStateOf<String?>(null) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }

    // Undo history of applied changes, newest last, capped at 100 entries by recordEdit; redo
    // holds changes popped by undo.
    val undoStack = remember { mutableStateListOf<SheetChange>() }
    val redoStack = remember { mutableStateListOf<SheetChange>() }

    // Null until the first load has guessed whether the first CSV row is a header.
    var headerRow by rememberSaveable(path) { mutableStateOf<Boolean?>(null) }

    // headerRow is saveable and only guessed while it is null, so the guess runs once per path and
    // survives reloads and configuration changes without overwriting the user's toggle.
    LaunchedEffect(path, reloadKey) {
        val result = withContext(Dispatchers.IO) {
            sheetLoadCoroutine(isCsv, file, entry)
        }
        workbook = result.getOrNull()
        loadFailed = result.isFailure
        // The first row counts as a header only if there are at least two rows, it has at least
        // one non-blank value, and none of those values is numeric. For example ["Name","Age"]
        // over ["Ann","30"] gives true, ["1","2"] gives false, and a single-row file gives false.
        // Null cells are ignored.
        if (isCsv && headerRow == null) {
            val rows = workbook?.sheets?.firstOrNull()?.rows ?: emptyList()
            val firstRow = rows.firstOrNull() ?: emptyList()
            val labels = firstRow.mapNotNull { it?.value?.trim() }.filter { it.isNotEmpty() }
            headerRow = rows.size >= 2 && labels.isNotEmpty() && labels.none { isNumericText(it) }
        }
        // Clamps the tab index so a reload with fewer sheets stays in range; for example index 3
        // with 2 sheets becomes 1. On a failed load the count defaults to 1, which gives the range
        // 0..0.
        val sheetCount = workbook?.sheets?.size ?: 1
        selectedSheet = selectedSheet.coerceIn(0, (sheetCount - 1).coerceAtLeast(0))
        revision++
    }

    val wb = workbook
    val sheet = wb?.sheets?.getOrNull(selectedSheet)
    // Reading revision keeps this in step with edits applied to the workbook in place.
    val hasUnsavedChanges = revision >= 0 && wb != null && wb.sheets.any { it.dirty }
    // Checked in order: a truncated workbook, then the sheet's own reason, then whether the file
    // is writable. A null result means the sheet is editable. The reason is per sheet, so
    // switching tabs can change canEdit.
    val readOnlyReason = if (wb != null) {
        when {
            wb.isTruncated -> stringResource(R.string.spreadsheet_truncated)
            sheet?.readOnlyReason == "too_big" -> stringResource(R.string.spreadsheet_too_big)
            sheet?.readOnlyReason == "truncated" -> stringResource(R.string.spreadsheet_truncated)
            file.canWrite() -> null
            else -> stringResource(R.string.spreadsheet_read_only)
        }
    } else {
        null
    }
    val canEdit = wb != null && readOnlyReason == null

    // System back is intercepted only while some sheet is dirty; otherwise it passes straight
    // through.
    BackHandler(enabled = hasUnsavedChanges) { showDiscardDialog = true }

    // Forward replays a change and backward inverts it. An insertion is undone by deleting at the
    // same index, and a deletion is undone by reinserting the stored cells (and, for rows, the
    // stored origin). The sheet is found by change.sheet, not selectedSheet, so undo still acts on
    // the right sheet after a tab switch. If that index no longer exists, nothing happens and
    // revision is not bumped.
    fun applyCellEdit(change: SheetChange, forward: Boolean) {
        val target = wb?.sheets?.getOrNull(change.sheet) ?: return
        when (change) {
            is SheetChange.SetCell -> {
                target.setCell(change.r, change.c, if (forward) change.after else change.before)
            }
            is SheetChange.InsertRow -> {
                if (forward) target.insertEmptyRow(change.at) else target.deleteRow(change.at)
            }
            is SheetChange.DeleteRow -> {
                if (forward) {
                    target.removeRowWithOrigin(change.at)
                } else {
                    target.insertRow(change.at, change.cells.toMutableList(), change.origin)
                }
            }
            is SheetChange.InsertColumn -> {
                if (forward) target.insertColumn(change.at) else target.deleteColumn(change.at)
            }
            is SheetChange.DeleteColumn -> {
                if (forward) target.removeColumn(change.at) else target.insertColumnWithCells(change.at, change.cells)
            }
        }
        revision++
    }

    // A fresh edit clears the redo stack, because redo entries assume the state from before this
    // edit.
    fun recordEdit(change: SheetChange) {
        // The workbook is being written in the background, so it is left untouched until then.
        if (saving) return
        applyCellEdit(change, forward = true)
        undoStack.add(change)
        // Drops the oldest entry once the list passes 100, so at most 100 steps can be undone.
        if (undoStack.size > 100) undoStack.removeAt(0)
        redoStack.clear()
    }

    // Turns the formula bar text into an undoable SetCell change. It compares against the stored
    // value, not the display text, and treats an empty cell as "". So retyping "5" over "5"
    // records nothing.
    fun commitCellEdit() {
        val (row, column) = selectedCell ?: return
        if (sheet == null) return
        val before = sheet.getCell(row, column)
        if ((before?.value ?: "") == editText) return
        // The new cell keeps the old cell's number format. Text starting with "=" is stored as
        // typed; for example "=SUM(A1:A2)" is shown raw even if the cell has a format.
        val format = before?.numberFormat
        // Formulas are kept as typed; other input goes through the cell's formatter.
        val shown = format?.takeUnless { editText.startsWith("=") }?.formatText(editText) ?: editText
        // The old cell's element and format are carried over, the cell is flagged as modified, and
        // numeric is worked out from the raw typed text.
        val after = Cell(
            text = shown,
            value = editText,
            element = before?.element,
            numberFormat = format,
            numeric = isNumericText(editText),
            isModified = true,
        )
        recordEdit(SheetChange.SetCell(selectedSheet, row, column, before, after))
    }

    // Loads the chosen cell's raw value, not its display text, into the formula bar. It is ignored
    // while a save is running.
    fun selectCell(row: Int, column: Int) {
        if (saving) return
        selectedCell = row to column
        editText = sheet?.getCell(row, column)?.value ?: ""
    }

    // commitCellEdit must run before saving is set to true, because recordEdit refuses edits while
    // saving. In this order, text that was typed but not committed is still included in the save.
    fun saveWorkbook(asCopy: Boolean) {
        val current = workbook ?: return
        commitCellEdit()
        saving = true
        scope.launch {
            // A copy is written to the file given by ZipArchiveRewriter.uniqueCopyFile, while the
            // original file is still passed in as the source.
            val target = if (asCopy) ZipArchiveRewriter.uniqueCopyFile(file) else file
            val result = withContext(Dispatchers.IO) {
                saveSheetCoroutine(current, file, target, container, path)
            }
            // This is cleared before any snackbar is shown, because showSnackbar suspends until it
            // is dismissed, and editing would stay blocked for that whole time.
            saving = false
            if (result.isSuccess) {
                // After saving a copy, the history and dirty flags are kept, so the original still
                // shows unsaved changes. Only an in-place save clears the stacks and reloads.
                if (!asCopy) {
                    undoStack.clear()
                    redoStack.clear()
                    reloadKey++
                    snack.showSnackbar(ctx.getString(R.string.spreadsheet_saved))
                } else {
                    snack.showSnackbar(ctx.getString(R.string.spreadsheet_saved_copy, target.name))
                }
            }
            // On failure the message shown is the exception's message, or its class name when the
            // message is null.
            result.exceptionOrNull()?.let { e ->
                snack.showSnackbar(ctx.getString(R.string.spreadsheet_save_failed, e.message ?: e.javaClass.simpleName))
            }
        }
    }

    // Built only in edit mode with a selected cell. The actions capture the row and column from
    // this composition; "above" and "left" insert at that index, while "below" and "right" insert
    // at index + 1.
    val cellActions = if (editing && selectedCell != null && sheet != null) {
        val (row, column) = selectedCell!!
        listOf(
            ActionItem(
                Icons.Default.Add,
                stringResource(R.string.spreadsheet_insert_row_above),
                action = { recordEdit(SheetChange.InsertRow(selectedSheet, row)) },
            ),
            ActionItem(
                Icons.Default.Add,
                stringResource(R.string.spreadsheet_insert_row_below),
                action = { recordEdit(SheetChange.InsertRow(selectedSheet, row + 1)) },
            ),
            ActionItem(
                Icons.Default.Delete,
                stringResource(R.string.spreadsheet_delete_row),
                action = {
                    val cells = sheet.rows.getOrNull(row)
                    if (cells != null) {
                        // Stores the row's cells and origin so undo can rebuild it exactly. For
                        // rows past the data, such as the padding rows shown in edit mode, nothing
                        // is recorded.
                        recordEdit(SheetChange.DeleteRow(selectedSheet, row, cells, sheet.rowOrigins.getOrNull(row)))
                    }
                },
            ),
            ActionItem(
                Icons.Default.ViewColumn,
                stringResource(R.string.spreadsheet_insert_column_left),
                action = { recordEdit(SheetChange.InsertColumn(selectedSheet, column)) },
            ),
            ActionItem(
                Icons.Default.ViewColumn,
                stringResource(R.string.spreadsheet_insert_column_right),
                action = { recordEdit(SheetChange.InsertColumn(selectedSheet, column + 1)) },
            ),
            ActionItem(
                Icons.Default.Delete,
                stringResource(R.string.spreadsheet_delete_column),
                action = {
                    recordEdit(SheetChange.DeleteColumn(selectedSheet, column, sheet.rows.map { it.getOrNull(column) }))
                },
            ),
        )
    } else {
        emptyList()
    }

    // Cell actions come first, followed by save-copy, the CSV header toggle and edit-as-text when
    // each one applies.
    val menuActions = buildList {
        addAll(cellActions)
        if (wb != null) {
            add(
                ActionItem(
                    Icons.Default.Save,
                    stringResource(R.string.spreadsheet_save_copy),
                    action = { saveWorkbook(asCopy = true) },
                ),
            )
        }
        if (isCsv && wb != null) {
            add(
                ActionItem(
                    Icons.Default.Add,
                    stringResource(
                        if (headerRow == true) R.string.spreadsheet_no_header_row else R.string.spreadsheet_use_header_row,
                    ),
                    action = { headerRow = headerRow != true },
                ),
            )
        }
        if (isCsv && onShare != null) {
            add(
                ActionItem(
                    Icons.Default.Edit,
                    stringResource(R.string.spreadsheet_edit_as_text),
                    action = { onShare(path) },
                ),
            )
        }
    }

    // The Box lets the snackbar host sit on top of the scaffold, aligned to the bottom.
    Box(modifier = modifier.fillMaxSize()) {
        ViewerScaffold(
            title = entry.name,
            onBack = {
                if (hasUnsavedChanges) {
                    showDiscardDialog = true
                } else {
                    onBack()
                }
            },
            onShare = { FileUris.share(ctx, listOf(entry)) },
            onOpenWithSystemApp = { FileUris.openWithViewer(ctx, entry) },
            actions = {
                if (editing) {
                    // Undo pops the newest change, applies it backward and pushes it on redo. It
                    // bypasses recordEdit, so the redo stack is kept.
                    IconButton(
                        onClick = {
                            val last = undoStack.removeLastOrNull()
                            if (last != null) {
                                applyCellEdit(last, forward = false)
                                redoStack.add(last)
                            }
                        },
                        enabled = undoStack.isNotEmpty() && !saving,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.Undo,
                            contentDescription = stringResource(R.string.spreadsheet_undo),
                        )
                    }
                    // Redo is the mirror of undo: it reapplies the change forward and moves it
                    // back onto the undo stack.
                    IconButton(
                        onClick = {
                            val next = redoStack.removeLastOrNull()
                            if (next != null) {
                                applyCellEdit(next, forward = true)
                                undoStack.add(next)
                            }
                        },
                        enabled = redoStack.isNotEmpty() && !saving,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.Redo,
                            contentDescription = stringResource(R.string.spreadsheet_redo),
                        )
                    }
                    // Enabled only while some sheet is dirty and no save is running.
                    IconButton(
                        onClick = { saveWorkbook(asCopy = false) },
                        enabled = hasUnsavedChanges && !saving,
                    ) {
                        Icon(Icons.Default.Save, contentDescription = stringResource(R.string.action_save))
                    }
                    // Commits any pending text, then leaves edit mode and clears the selection.
                    IconButton(
                        onClick = {
                            commitCellEdit()
                            editing = false
                            selectedCell = null
                        },
                        enabled = !saving,
                    ) {
                        Icon(Icons.Default.Check, contentDescription = stringResource(R.string.spreadsheet_commit))
                    }
                } else if (canEdit) {
                    // The edit button appears only when the current sheet is editable; read-only
                    // sheets show no edit control.
                    IconButton(onClick = { editing = true }) {
                        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.spreadsheet_edit))
                    }
                }
            },
            menuItems = menuActions,
        ) {
            // Shows a spinner while loading and the grid once a workbook and sheet exist. The
            // error state covers a failed load, and also a loaded workbook whose selected index
            // has no sheet, such as an empty sheet list.
            when {
                wb == null && !loadFailed -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        LoadingState(stringResource(R.string.spreadsheet_loading))
                    }
                }
                wb != null && sheet != null -> {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // Tabs are hidden for single-sheet workbooks.
                        if (wb.sheets.size > 1) {
                            PrimaryScrollableTabRow(
                                selectedTabIndex = selectedSheet,
                                edgePadding = Spacing.sm,
                            ) {
                                // Pending text is committed before switching tabs, because
                                // commitCellEdit writes to whichever sheet is selected at that
                                // moment.
                                wb.sheets.forEachIndexed { index, sheetItem ->
                                    Tab(
                                        selected = index == selectedSheet,
                                        onClick = {
                                            commitCellEdit()
                                            selectedSheet = index
                                            selectedCell = null
                                        },
                                        text = {
                                            Text(
                                                sheetItem.name,
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 1,
                                            )
                                        },
                                    )
                                }
                            }
                        }

                        if (readOnlyReason != null) {
                            Text(
                                readOnlyReason,
                                modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.xxs),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        if (editing) {
                            // The reference is the column letters followed by the one-based row,
                            // so row index 4 shows as 5.
                            FormulaBar(
                                cellRef = selectedCell?.let { (row, column) -> ColumnNames.toLetters(column) + (row + 1) },
                                text = editText,
                                onTextChange = { editText = it },
                                onCommit = ::commitCellEdit,
                            )
                        }

                        // A sheet marked too big shows an empty state in place of the grid.
                        if (sheet.readOnlyReason == "too_big") {
                            EmptyState(
                                stringResource(R.string.spreadsheet_unable_to_read),
                                stringResource(R.string.spreadsheet_too_big),
                                Modifier.fillMaxSize(),
                            )
                        } else {
                            // In edit mode the grid gets 20 extra rows and 4 extra columns, so
                            // cells past the current data can be selected. Header styling is used
                            // only for CSV with headerRow true.
                            SheetGrid(
                                table = sheet,
                                revision = revision,
                                cursor = selectedCell,
                                onCellClick = { row, column ->
                                    if (editing) {
                                        // In edit mode, the previous cell's text is committed
                                        // before the tapped cell is selected; in view mode,
                                        // tapping opens the preview with the display text.
                                        commitCellEdit()
                                        selectCell(row, column)
                                    } else {
                                        cellPreview = sheet.getCell(row, column)?.text ?: ""
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                extraRows = if (editing) 20 else 0,
                                extraCols = if (editing) 4 else 0,
                                firstRowIsHeader = isCsv && headerRow == true,
                            )
                        }
                    }
                }
                else -> EmptyState(
                    stringResource(R.string.spreadsheet_unable_to_read),
                    stringResource(R.string.spreadsheet_unable_to_read_detail),
                    Modifier.fillMaxSize(),
                    actionLabel = stringResource(R.string.spreadsheet_open_externally),
                    onAction = { FileUris.openWithViewer(ctx, entry) },
                )
            }
        }
        // Padded for the navigation bar so messages are not covered at the bottom.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }

    // Copied into a local value so it can be smart-cast to non-null inside the sheet content.
    val previewText = cellPreview
    if (previewText != null) {
        ModalBottomSheet(onDismissRequest = { cellPreview = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.md)
                    .padding(bottom = Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = ShapeDefaults.Medium,
                    color = MaterialTheme.colorScheme.surfaceContainerHighest,
                ) {
                    Text(
                        if (previewText.isEmpty()) stringResource(R.string.spreadsheet_empty_cell) else previewText,
                        modifier = Modifier
                            .padding(Spacing.md)
                            .verticalScroll(rememberScrollState()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Copying is offered only when the cell has text.
                if (previewText.isNotEmpty()) {
                    FilledTonalButton(
                        onClick = {
                            copyToClipboard(ctx, previewText)
                            cellPreview = null
                            scope.launch { snack.showSnackbar(ctx.getString(R.string.spreadsheet_copied)) }
                        },
                    ) {
                        Text(stringResource(R.string.action_copy))
                    }
                }
            }
        }
    }

    // Confirming leaves through onBack without saving, so the in-memory edits are dropped with the
    // screen.
    if (showDiscardDialog) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDiscardDialog = false
                        onBack()
                    },
                ) {
                    Text(stringResource(R.string.spreadsheet_discard))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.spreadsheet_discard_title)) },
            text = { Text(stringResource(R.string.spreadsheet_discard_message)) },
            shape = ShapeDefaults.ExtraLarge,
        )
    }
}

/**
 * Stateless single-line editor for the selected cell. With a null cellRef it shows an en dash, and
 * the field and check button are disabled. The keyboard's Done action and the check button both
 * call onCommit.
 */
@Composable
fun FormulaBar(
    cellRef: String?,
    text: String,
    onTextChange: (String) -> Unit,
    onCommit: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.xs, vertical = Spacing.xxs),
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = ShapeDefaults.Small,
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                Text(
                    cellRef ?: "\u2013",
                    modifier = Modifier
                        .width(52.dp)
                        .padding(vertical = Spacing.xs),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.weight(1f),
                enabled = cellRef != null,
                placeholder = {
                    Text(
                        stringResource(
                            if (cellRef == null) R.string.spreadsheet_select_cell else R.string.spreadsheet_enter_value,
                        ),
                    )
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onCommit() }),
                singleLine = true,
            )
            IconButton(onClick = onCommit, enabled = cellRef != null) {
                Icon(Icons.Default.Check, contentDescription = stringResource(R.string.spreadsheet_commit))
            }
        }
    }
}

/**
 * Returns without doing anything if the service is not a ClipboardManager; otherwise it places the
 * text as a plain-text clip labelled "cell".
 */
fun copyToClipboard(context: Context, text: String) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    manager.setPrimaryClip(ClipData.newPlainText("cell", text))
}

/**
 * Writes the bytes to a hidden sibling, syncs them, then moves that file over the target.
 * beforeReplace runs only when the target is the source file itself. The finally block removes the
 * temporary file whether the write succeeded or failed.
 */
private suspend fun writeCsv(
    source: File,
    target: File,
    bytes: ByteArray,
    beforeReplace: suspend () -> Unit,
) {
    // Throws IllegalArgumentException when the target has no parent directory, before anything is
    // written.
    val parent = requireNotNull(target.parentFile)
    // Written to a hidden sibling first so the target is only replaced by a complete file.
    val temp = File(parent, "." + target.name + ".fylo-tmp")
    try {
        FileOutputStream(temp).use { stream ->
            stream.write(bytes)
            stream.flush()
            // Forces the bytes to the storage device before the rename makes them visible under
            // the target name.
            stream.fd.sync()
        }
        // Absolute paths are compared, so a relative and an absolute path to the source still
        // match, and a copy to another path skips the hook.
        if (target.absoluteFile == source.absoluteFile) {
            beforeReplace()
        }
        // Falls back to copying over the target when the rename fails, then deletes the temporary
        // file.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    } finally {
        if (temp.exists()) {
            temp.delete()
        }
    }
}
