/*
 * Loads a text file into Compose state, shows it read-only or in an editable field, and writes it
 * back in the charset it was read with. The screen composable owns all state and passes it by
 * reference to top-level helpers for saving and replacing, which mutate it directly; savedText is
 * the baseline every unsaved-changes check compares against. Edits, replacements, undo and redo
 * share one pair of undo and redo stacks, and search matches are recomputed from the current text
 * and query on every change. Highlighting runs as an effect and is shown only while it still
 * matches the current text.
 */
package unnamed

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.automirrored.rounded.WrapText
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.nio.charset.Charset

/** How many earlier texts undo keeps. */
private const val UNDO_LIMIT = 100

/** Case-insensitive start offsets of every occurrence of [query] in [text]. */
internal fun findMatchStarts(text: String, query: String): List<Int> {
    // An empty query returns no matches at once, since it would otherwise be found at every offset
    // and the loop would never advance.
    if (query.isEmpty()) return emptyList()
    val starts = ArrayList<Int>()
    var from = text.indexOf(query, 0, ignoreCase = true)
    while (from >= 0) {
        starts += from
        // Each search resumes after the end of the last match, so matches never overlap: "aaaa"
        // with query "aa" gives [0, 2], not [0, 1, 2].
        from = text.indexOf(query, from + query.length, ignoreCase = true)
    }
    return starts
}

/** Keeps [text] for undo and drops the redo history, since a new edit starts a new branch. */
private fun pushUndo(undoStack: ArrayDeque<String>, redoStack: ArrayDeque<String>, text: String) {
    undoStack.addLast(text)
    // Once more than UNDO_LIMIT texts are stored the oldest is dropped, so the 101st stored text
    // pushes out the first.
    if (undoStack.size > UNDO_LIMIT) undoStack.removeFirst()
    redoStack.clear()
}

/**
 * Writes the editor's text with its charset. On success the text counts as saved and edit mode
 * ends; a failure leaves the changes in place and reports why in [saveStatus].
 */
internal fun save(
    createVersion: Boolean,
    scope: CoroutineScope,
    hasChanges: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    editMode: MutableState<Boolean>,
    editableText: MutableState<TextFieldValue>,
    charset: MutableState<Charset>,
    wordWrap: MutableState<Boolean>,
    versionStore: FileVersionStore,
    filePath: String,
    context: Context,
    saveStatus: MutableState<String>
) {
    // A save already running makes this return at once, so repeated taps start only one write;
    // busy also disables the Save button and drives the leave-after-save effect.
    if (busy.value) return
    busy.value = true
    // The text is captured before the coroutine starts, so the write gets the content as it was at
    // the tap.
    val text = editableText.value.text
    scope.launch {
        runCatching { WriteFileJob(context, filePath, text, charset.value, createVersion).invoke() }
            .onSuccess {
                // Edits typed while the write ran still count as unsaved.
                hasChanges.value = editableText.value.text != text
                editMode.value = false
                saveStatus.value = ""
                // The version notice depends on the store holding any version of this path after
                // the write, not on whether this write made one.
                statusText.value = if (createVersion && versionStore.hasVersions(filePath)) {
                    "Saved. The previous content was kept as a local version."
                } else {
                    "Saved."
                }
            }
            .onFailure { saveStatus.value = "Could not save: ${it.message ?: it.javaClass.simpleName}" }
        // busy is cleared after both outcomes, so a failed save can be tried again.
        busy.value = false
    }
}

/** Replaces every case-insensitive occurrence of the query with [replacement], as one undo step. */
internal fun replaceEvery(
    findBarVisible: MutableState<Boolean>,
    queryText: MutableState<String>,
    editable: MutableState<TextFieldValue>,
    replaceText: MutableState<String>,
    isSearching: MutableState<Boolean>,
    undoStack: ArrayDeque<String>,
    redoStack: ArrayDeque<String>,
    matchIndex: MutableIntState,
    matchCount: MutableIntState,
    replacement: String
) {
    val query = queryText.value
    val text = editable.value.text
    // Nothing happens when the bar is hidden, the query is empty or it has no match, so no empty
    // undo step is pushed.
    if (!findBarVisible.value || query.isEmpty() || findMatchStarts(text, query).isEmpty()) return
    pushUndo(undoStack, redoStack, text)
    // The replacement ignores case like the search, so with query "cat" both "Cat" and "CAT" are
    // replaced; the cursor moves to the start of the text.
    val newText = text.replace(query, replacement, ignoreCase = true)
    editable.value = TextFieldValue(newText, TextRange(0))
    replaceText.value = replacement
    // The replacement may itself contain the query, so the matches are counted again.
    isSearching.value = true
    matchIndex.intValue = 0
    matchCount.intValue = findMatchStarts(newText, query).size
}

/**
 * Replaces the selected match with [replacement] and selects the match that follows it, as one
 * undo step.
 */
internal fun replaceCurrent(
    matchStarts: List<Int>,
    isSearching: MutableState<Boolean>,
    matchIndex: MutableIntState,
    queryText: MutableState<String>,
    editable: MutableState<TextFieldValue>,
    undoStack: ArrayDeque<String>,
    redoStack: ArrayDeque<String>,
    matchCount: MutableIntState,
    findBarVisible: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    replacement: String
) {
    val query = queryText.value
    // getOrNull turns a stale or out-of-range index into null, which is reported as no match
    // instead of throwing.
    val start = matchStarts.getOrNull(matchIndex.intValue)
    if (!findBarVisible.value || query.isEmpty() || start == null) {
        statusMessage.value = "No match to replace."
        return
    }
    val text = editable.value.text
    pushUndo(undoStack, redoStack, text)
    // The slice replaced is the query's length from the match start; since matching ignores case,
    // that slice may differ in case from the query.
    val newText = text.replaceRange(start, start + query.length, replacement)
    editable.value = TextFieldValue(newText, TextRange(start + replacement.length))
    isSearching.value = true
    val remaining = findMatchStarts(newText, query)
    matchCount.intValue = remaining.size
    // The next match is the first one at or after the end of the replaced text, wrapping round.
    val next = remaining.indexOfFirst { it >= start + replacement.length }
    matchIndex.intValue = if (next >= 0) next else 0
    statusMessage.value = ""
}

/**
 * Text and code editor: shows the file highlighted by its language, edits it with undo and
 * redo, finds and replaces, wraps lines, saves in the charset it was read with and restores
 * local versions kept by [FileVersionStore].
 */
@Composable
fun TextEditorScreen(path: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Settings start from the current value, so the first frame has them before the flow emits.
    val settings by container.settings.settings.collectAsStateWithLifecycle(container.settings.currentSettings)
    val item = remember(path) { fileItemFromPath(path) }
    val versionStore = remember(context) { FileVersionStore(context.applicationContext) }

    // Every piece of editor state is keyed on path, so opening another file in the same screen
    // starts with fresh text, stacks and flags.
    val savedText = remember(path) { mutableStateOf("") }
    val editable = remember(path) { mutableStateOf(TextFieldValue("")) }
    val charset = remember(path) { mutableStateOf<Charset>(Charsets.UTF_8) }
    val wordWrap = remember(path) { mutableStateOf(true) }
    val editMode = remember(path) { mutableStateOf(false) }
    val hasChanges = remember(path) { mutableStateOf(false) }
    // busy starts true, so the Edit button stays disabled and the spinner shows until the first
    // read has finished.
    val busy = remember(path) { mutableStateOf(true) }
    val statusText = remember(path) { mutableStateOf("") }
    val saveStatus = remember(path) { mutableStateOf("") }
    val findBarVisible = remember(path) { mutableStateOf(false) }
    val queryText = remember(path) { mutableStateOf("") }
    val replaceText = remember(path) { mutableStateOf("") }
    val isSearching = remember(path) { mutableStateOf(false) }
    val matchIndex = remember(path) { mutableIntStateOf(0) }
    val matchCount = remember(path) { mutableIntStateOf(0) }
    val revisionCounter = remember(path) { mutableIntStateOf(0) }
    val undoStack = remember(path) { ArrayDeque<String>() }
    val redoStack = remember(path) { ArrayDeque<String>() }
    val highlighted = remember(path) { mutableStateOf(AnnotatedString("")) }
    var loadError by remember(path) { mutableStateOf<String?>(null) }
    var showVersions by remember { mutableStateOf(false) }
    var showExitDialog by remember { mutableStateOf(false) }
    var leaveAfterSave by remember { mutableStateOf(false) }

    // The read runs once per path; wrapping is on only when the read result asks for it and the
    // user's text-wrap setting is on. A failed read keeps the empty text and shows the message in
    // place of the editor.
    LaunchedEffect(path) {
        ReadFileResultJob(context, path).invoke()
            .onSuccess {
                savedText.value = it.text
                editable.value = TextFieldValue(it.text)
                charset.value = it.charset
                wordWrap.value = it.wordWrap && container.settings.currentSettings.textWrap
                // revisionCounter counts successful loads; while it is 0 a busy screen shows the
                // spinner instead of text.
                revisionCounter.intValue += 1
            }
            .onFailure { loadError = it.message ?: "Fylo could not read this file." }
        busy.value = false
    }

    val text = editable.value.text
    // Matches are recomputed only when the text or the query changes, not on cursor or selection
    // moves.
    val matchStarts = remember(text, queryText.value) { findMatchStarts(text, queryText.value) }
    LaunchedEffect(matchStarts) {
        matchCount.intValue = matchStarts.size
        // A match index left past the end by an edit falls back to the first match, and
        // isSearching is cleared once the new count is in.
        if (matchIndex.intValue >= matchStarts.size) matchIndex.intValue = 0
        isSearching.value = false
    }
    val codeLang = remember(path) { LanguageHighlighter.languageFor(File(path).extension) }
    val colors = MaterialTheme.colorScheme
    val style = NotebookTextStyle(colors.primary, colors.tertiary, colors.onSurfaceVariant, colors.secondary, colors.primary)
    // Highlighting reruns whenever the text, the matches or the theme colours change, filling
    // highlighted; both display paths check its text against the current text before using it.
    LaunchedEffect(text, matchStarts, style) {
        HighlightStateUpdater(
            text = text,
            codeLang = codeLang,
            style = style,
            textColor = colors.onTertiaryContainer.value.toLong(),
            fontFlags = FontWeight.SemiBold.weight,
            backgroundColor = colors.tertiaryContainer.value.toLong(),
            selectedMatch = queryText,
            matchStarts = matchStarts,
        ).invoke(highlighted)
    }

    fun selectMatch(index: Int) {
        if (matchStarts.isEmpty()) return
        // floorMod wraps both ways: with 3 matches, index -1 selects match 2 and index 3 selects
        // match 0; the match is then selected in the field.
        val i = Math.floorMod(index, matchStarts.size)
        matchIndex.intValue = i
        val start = matchStarts[i]
        editable.value = editable.value.copy(selection = TextRange(start, start + queryText.value.length))
    }

    fun onEdit(value: TextFieldValue) {
        // Only a change of text pushes an undo entry and marks changes; cursor and selection moves
        // just update the value.
        if (value.text != editable.value.text) {
            pushUndo(undoStack, redoStack, editable.value.text)
            hasChanges.value = true
        }
        editable.value = value
    }

    fun undo() {
        // Undo and redo move whole texts between the stacks and put the cursor at the start; the
        // unsaved flag comes from comparing with savedText, so undoing back to the saved text
        // clears it.
        val previous = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(editable.value.text)
        editable.value = TextFieldValue(previous)
        hasChanges.value = previous != savedText.value
    }

    fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(editable.value.text)
        editable.value = TextFieldValue(next)
        hasChanges.value = next != savedText.value
    }

    // The exit dialog saves in the app scope, since leaving takes this screen's scope away.
    fun doSave(createVersion: Boolean, saveScope: CoroutineScope = scope) {
        // Hands the screen's state to SaveTextAction together with the scope the write should run
        // in.
        SaveTextAction(
            createVersion, saveScope, hasChanges, busy, statusText, editMode, editable, charset, wordWrap,
            versionStore, path, context, saveStatus,
        )
    }
    // Whenever the text counts as saved again (loaded, saved, restored or undone to it), it is
    // the new baseline for later edits.
    LaunchedEffect(hasChanges.value) {
        if (!hasChanges.value) savedText.value = editable.value.text
    }
    // Save in the exit dialog leaves once the write is done; a failed save keeps the screen and its edits.
    LaunchedEffect(leaveAfterSave, busy.value) {
        if (leaveAfterSave && !busy.value) {
            // leaveAfterSave is reset first so this acts once per tap; hasChanges still being true
            // once busy drops is what keeps the screen.
            leaveAfterSave = false
            if (!hasChanges.value) onBack()
        }
    }

    // The back gesture is caught only while there are unsaved changes; otherwise it leaves
    // directly.
    BackHandler(enabled = hasChanges.value) { showExitDialog = true }

    // A leading dot in the title marks unsaved changes.
    ViewerScaffold(
        title = (if (hasChanges.value) "• " else "") + item.name,
        onBack = { if (hasChanges.value) showExitDialog = true else onBack() },
        onShare = { FileUris.shareFile(context, item) },
        onOpenWithSystemApp = { FileUris.openWithSystemApp(context, item) },
        modifier = modifier,
        filePath = path,
        actions = {
            IconButton(onClick = { findBarVisible.value = !findBarVisible.value }) {
                Icon(Icons.Rounded.Search, contentDescription = "Find and replace")
            }
            if (editMode.value) {
                IconButton(onClick = { undo() }, enabled = undoStack.isNotEmpty()) {
                    Icon(Icons.AutoMirrored.Rounded.Undo, contentDescription = "Undo")
                }
                IconButton(onClick = { redo() }, enabled = redoStack.isNotEmpty()) {
                    Icon(Icons.AutoMirrored.Rounded.Redo, contentDescription = "Redo")
                }
                // Saving from the toolbar always asks for the previous content to be kept as a
                // version.
                IconButton(onClick = { doSave(true) }, enabled = !busy.value) {
                    Icon(Icons.Rounded.Save, contentDescription = "Save")
                }
            } else {
                // Edit stays off while the file failed to load or a read, save or restore is
                // running.
                IconButton(onClick = { editMode.value = true }, enabled = loadError == null && !busy.value) {
                    Icon(Icons.Rounded.Edit, contentDescription = "Edit")
                }
            }
        },
        menuItems = listOf(
            ActionItem(Icons.AutoMirrored.Rounded.WrapText, if (wordWrap.value) "Don\u2019t wrap lines" else "Wrap lines") {
                wordWrap.value = !wordWrap.value
                // The new wrap choice is also stored as the user's setting, which later loads
                // combine with the file's own wrap hint.
                scope.launch { container.settings.setTextWrap(wordWrap.value) }
            },
            ActionItem(Icons.Rounded.History, "Local versions") { showVersions = true },
        ),
    ) {
        Column(Modifier.fillMaxSize()) {
            if (findBarVisible.value) {
                // Typing a new query restarts at the first match; the label shows the 1-based
                // position, or 0/0 with no match, and both replace actions are offered only in
                // edit mode, each followed by a fresh comparison with savedText.
                FindReplaceBar(
                    query = queryText.value,
                    onQueryChange = { queryText.value = it; matchIndex.intValue = 0 },
                    replacement = replaceText.value,
                    onReplacementChange = { replaceText.value = it },
                    matchLabel = if (matchStarts.isEmpty()) "0/0" else "${matchIndex.intValue + 1}/${matchStarts.size}",
                    canReplace = editMode.value,
                    onPrevious = { selectMatch(matchIndex.intValue - 1) },
                    onNext = { selectMatch(matchIndex.intValue + 1) },
                    onReplace = {
                        ReplaceCurrentAction(
                            matchStarts, isSearching, matchIndex, queryText, editable, undoStack, redoStack,
                            matchCount, findBarVisible, statusText, replaceText.value,
                        )
                        hasChanges.value = editable.value.text != savedText.value
                    },
                    onReplaceAll = {
                        ReplaceAllAction(
                            findBarVisible, queryText, editable, replaceText, isSearching, undoStack, redoStack,
                            matchIndex, matchCount, replaceText.value,
                        )
                        hasChanges.value = editable.value.text != savedText.value
                    },
                    onClose = { findBarVisible.value = false },
                )
            }
            // A save error takes precedence over the last status message and is shown in the error
            // colour.
            val status = saveStatus.value.ifEmpty { statusText.value }
            if (status.isNotEmpty()) {
                Text(
                    status,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.medium, vertical = Spacing.extraSmall),
                    color = if (saveStatus.value.isNotEmpty()) colors.error else colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The text area takes all the height left below the find bar and the status line.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val error = loadError
                when {
                    error != null -> Text(
                        error,
                        modifier = Modifier.align(Alignment.Center).padding(Spacing.large),
                        color = colors.error,
                    )
                    // The spinner appears only before the first successful load; later busy phases
                    // keep the text on screen.
                    busy.value && revisionCounter.intValue == 0 -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    else -> {
                        val textStyle = MaterialTheme.typography.bodyMedium.copy(
                            fontFamily = FontFamily.Monospace,
                            color = colors.onSurface,
                        )
                        val scrollModifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .then(if (wordWrap.value) Modifier else Modifier.horizontalScroll(rememberScrollState()))
                            .padding(Spacing.medium)
                        if (editMode.value) {
                            val current = highlighted.value
                            BasicTextField(
                                value = editable.value,
                                onValueChange = { onEdit(it) },
                                modifier = scrollModifier,
                                textStyle = textStyle,
                                cursorBrush = SolidColor(colors.primary),
                                // A highlight computed for an older text is not used, since its
                                // offsets would not match.
                                visualTransformation = if (current.text == editable.value.text) {
                                    VisualTransformation { TransformedText(current, OffsetMapping.Identity) }
                                } else {
                                    VisualTransformation.None
                                },
                            )
                        } else {
                            // Read-only mode puts the text in a selection container so it can be
                            // selected and copied, falling back to plain text while the highlight
                            // lags behind.
                            SelectionContainer(scrollModifier) {
                                Text(
                                    if (highlighted.value.text == text) highlighted.value else AnnotatedString(text),
                                    style = textStyle,
                                    softWrap = wordWrap.value,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (showVersions) {
        // The list is read each time the sheet opens and is not refreshed while it stays open.
        val versions = remember { versionStore.listVersions(path) }
        ModalBottomSheet(onDismissRequest = { showVersions = false }) {
            Text(
                "Local versions",
                modifier = Modifier.padding(horizontal = Spacing.large, vertical = Spacing.small),
                style = MaterialTheme.typography.titleMedium,
            )
            if (versions.isEmpty()) {
                Text(
                    "No local versions yet. Saving keeps the previous content as a version.",
                    modifier = Modifier.padding(Spacing.large),
                    color = colors.onSurfaceVariant,
                )
            }
            LazyColumn {
                items(versions) { version ->
                    TextButton(
                        onClick = {
                            showVersions = false
                            busy.value = true
                            scope.launch {
                                // The restore's result decides what follows: on true
                                // RestoreVersionHandler is given the stacks and text state to
                                // update and the text counts as saved; on false nothing changes.
                                // busy is cleared either way.
                                if (versionStore.restore(path, version)) {
                                    RestoreVersionHandler(
                                        undoStack, redoStack, context, path, savedText, charset, wordWrap, editable,
                                        revisionCounter, busy, findBarVisible, statusText,
                                    ).invoke()
                                    hasChanges.value = false
                                }
                                busy.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.medium),
                    ) {
                        Text(
                            FormatHelper.formatDateTime(version.timestamp) + " \u00b7 " + FormatHelper.formatFileSize(version.size),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }

    if (showExitDialog) {
        // Save here always keeps a version and sets leaveAfterSave right after starting the write,
        // so the effect above leaves once busy clears; Discard leaves without writing.
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            title = { Text("Unsaved changes") },
            text = { Text("Save your changes before leaving?") },
            confirmButton = {
                TextButton(onClick = {
                    showExitDialog = false
                    doSave(true, container.appScope)
                    leaveAfterSave = true
                }) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showExitDialog = false
                    onBack()
                }) { Text("Discard") }
            },
        )
    }
}

/**
 * Draws the find row, and a replace row only when canReplace is true; it holds no state and
 * reports every change through its callbacks.
 */
@Composable
private fun FindReplaceBar(
    query: String,
    onQueryChange: (String) -> Unit,
    replacement: String,
    onReplacementChange: (String) -> Unit,
    matchLabel: String,
    canReplace: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onReplace: () -> Unit,
    onReplaceAll: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Column(Modifier.fillMaxWidth().padding(horizontal = Spacing.medium, vertical = Spacing.small)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("Find") },
                )
                Text(matchLabel, modifier = Modifier.padding(horizontal = Spacing.small), style = MaterialTheme.typography.labelMedium)
                IconButton(onClick = onPrevious) { Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "Previous match") }
                IconButton(onClick = onNext) { Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Next match") }
                IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, contentDescription = "Close") }
            }
            if (canReplace) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                    OutlinedTextField(
                        value = replacement,
                        onValueChange = onReplacementChange,
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("Replace with") },
                    )
                    TextButton(onClick = onReplace) { Text("Replace") }
                    TextButton(onClick = onReplaceAll) { Text("All") }
                }
            }
        }
    }
}
