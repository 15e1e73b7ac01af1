/*
 * Runs the PPTX editor: the deck is read off the main thread into Compose state, and every later
 * slide change is an EditOp that is applied to that deck in place. Each change goes through
 * applyEdit, or through recordEdit for a change already made, so both paths mark the deck dirty
 * and bump a revision counter. Undo and redo move ops between two stacks. Save writes the deck in
 * a coroutine and compares revisions to decide whether the deck is still unsaved. Leaving with
 * unsaved changes, by the bar's back icon or by system back, first asks for confirmation.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The PPTX editor: each slide as a card with its text boxes to edit, moved up or down, duplicated,
 * added from a layout or deleted, with undo and redo; Save writes the slides back into the file.
 */
@Composable
fun PptxEditorScreen(path: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The container is only handed on to the save coroutine.
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val file = remember(path) { File(path) }
    val presentationState = remember { mutableStateOf<Presentation?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds ops that are already applied, newest last: Undo pops the last one, applies it backward
    // and pushes it onto redoStack; Redo does the reverse with forward = true.
    val undoStack = remember { mutableStateListOf<EditOp>() }
    val redoStack = remember { mutableStateListOf<EditOp>() }
    val dirty = remember { mutableStateOf(false) }
    // Counts every applied change, including undo and redo, so a save can tell whether edits
    // happened while it was running.
    val revision: MutableIntState = remember { mutableIntStateOf(0) }
    // True once the deck is read from a file that can be written; slide changes need it.
    val editable = remember { mutableStateOf(false) }
    // Set when a slide change is tried on a deck that can't be changed; shows a notice.
    val readOnlyNotice = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Zero-based index of the selected slide card; deleteSlide removes this slide.
    val slideIndex = remember { mutableStateOf(0) }
    val layoutMenu = remember { mutableStateOf(false) }
    val overflow = remember { mutableStateOf(false) }
    val confirmLeave = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    // Keyed on the file, so the load runs once per path. The load runs on the IO dispatcher and
    // its outcome is handled through onSuccess and onFailure. Editing is switched on only after a
    // successful read and only if the file is writable, so a failed load leaves slide changes
    // refused.
    LaunchedEffect(file) {
        withContext(Dispatchers.IO) { PptxLoadCoroutine(file)(this) }
            .onSuccess {
                presentationState.value = it
                editable.value = file.canWrite()
            }
            .onFailure { error.value = it.message ?: "This presentation can't be opened." }
    }
    // Keyed on the flag: setting it to true shows the snackbar, and clearing it after showSnackbar
    // returns lets the next refused change set it again and relaunch this effect.
    LaunchedEffect(readOnlyNotice.value) {
        if (readOnlyNotice.value) {
            snackbar.showSnackbar("This presentation can't be changed.")
            readOnlyNotice.value = false
        }
    }
    // Does nothing before the deck is read or while a save is running; the Save button is also
    // disabled in that second case.
    val save: () -> Unit = save@{
        val presentation = presentationState.value ?: return@save
        if (saving.value) return@save
        saving.value = true
        // A snapshot of the revision taken before writing. For example, a save starts at revision
        // 5 and the user types during it, so the revision becomes 6; on success 6 ≠ 5, and dirty
        // stays true.
        val savedRevision = getRevision(revision)
        scope.launch {
            // The same file is passed as both source and target, so the save replaces the opened
            // file.
            SavePptxCoroutine(presentation, file, file, container, file.absolutePath)(this)
                .onSuccess {
                    if (getRevision(revision) == savedRevision) dirty.value = false
                    snackbar.showSnackbar("Saved.")
                }
                .onFailure { snackbar.showSnackbar(it.message ?: "The presentation could not be saved.") }
            // Cleared after success or failure alike, which re-enables Save.
            saving.value = false
        }
    }
    // Used by the bar's back icon: with no unsaved changes it leaves at once.
    val leave = { if (dirty.value) confirmLeave.value = true else onBack() }
    // Only enabled while dirty; otherwise system back is not intercepted here.
    BackHandler(enabled = dirty.value) { confirmLeave.value = true }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text((if (dirty.value) "• " else "") + file.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = leave) { PptxEditorComposables.BackIconComposable() } },
                colors = topBarColors(),
                actions = {
                    IconButton(enabled = undoStack.isNotEmpty(), onClick = {
                        val op = undoStack.removeAt(undoStack.lastIndex)
                        applyEdit(presentationState, dirty, revision, op, false)
                        redoStack.add(op)
                    }) { Icon(Icons.AutoMirrored.Rounded.Undo, contentDescription = "Undo") }
                    IconButton(enabled = redoStack.isNotEmpty(), onClick = {
                        val op = redoStack.removeAt(redoStack.lastIndex)
                        applyEdit(presentationState, dirty, revision, op, true)
                        undoStack.add(op)
                    }) { Icon(Icons.AutoMirrored.Rounded.Redo, contentDescription = "Redo") }
                    IconButton(enabled = dirty.value && !saving.value, onClick = save) {
                        // Enabled only while there are unsaved changes and no save is running.
                        Icon(Icons.Rounded.Save, contentDescription = "Save")
                    }
                    Box {
                        // Opens the overflow menu that holds the add and delete actions.
                        IconButton(onClick = { overflow.value = true }) { PptxEditorComposables.FolderIconComposable() }
                        DropdownMenu(expanded = overflow.value, onDismissRequest = { overflow.value = false }) {
                            // On a deck that can't be written, this shows the read-only notice
                            // instead of opening the layout sheet.
                            DropdownMenuItem(
                                text = { Text("Add slide") },
                                leadingIcon = PptxEditorComposables.EmptyIconComposable,
                                onClick = {
                                    overflow.value = false
                                    if (editable.value) layoutMenu.value = true else readOnlyNotice.value = true
                                },
                            )
                            // Disabled unless the deck has at least two slides; before loading,
                            // the null deck counts as 0 slides.
                            DropdownMenuItem(
                                text = { Text("Delete slide") },
                                leadingIcon = { Icon(Icons.Rounded.Delete, contentDescription = null) },
                                enabled = (presentationState.value?.slides()?.size ?: 0) > 1,
                                onClick = {
                                    overflow.value = false
                                    deleteSlide(presentationState, editable, readOnlyNotice, undoStack, redoStack, dirty, revision, slideIndex)
                                },
                            )
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val presentation = presentationState.value
        // A load error takes precedence, then the spinner is shown until the deck is read.
        when {
            error.value != null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(error.value.orEmpty(), modifier = Modifier.padding(24.dp))
            }
            presentation == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // Items are identified by position because no key is given, so after a move or
                // delete each index shows whichever slide now sits there.
                itemsIndexed(presentation.slides()) { index, _ ->
                    SlideItemsIndexedContent(
                        presentation.slides(), slideIndex.value, presentation, editable, undoStack, redoStack,
                        dirty, revision, readOnlyNotice, presentationState, slideIndex,
                    ).renderSlideItem(this, index)
                }
            }
        }
    }

    // The sheet stays open while this flag is set; its dismiss callback clears the flag.
    if (layoutMenu.value) {
        PptxLayoutSheet(file, scope, layoutMenu, presentationState, undoStack, redoStack, dirty, revision)
    }

    // Discard leaves through onBack without saving; Cancel only closes the dialog.
    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = { confirmLeave.value = false },
            title = { Text("Discard changes?") },
            text = { Text("The presentation has changes that are not saved.") },
            confirmButton = { TextButton(onClick = { confirmLeave.value = false; onBack() }) { Text("Discard") } },
            dismissButton = { TextButton(onClick = { confirmLeave.value = false }) { Text("Cancel") } },
        )
    }
}

/** One slide's card: its number, its text boxes to edit, and move, duplicate and select. */
@Composable
fun SlideCardRecompose(
    number: Int,
    slide: Slide,
    currentIndex: Int,
    canUp: Boolean,
    canDown: Boolean,
    onEdit: (Int, String) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onInsert: () -> Unit,
    onClick: () -> Unit,
) {
    // number is one-based and currentIndex is zero-based, so card 3 is selected when currentIndex
    // is 2.
    val selected = currentIndex == number - 1
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.surfaceContainer,
        ),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PptxEditorComposables.SlideTextComposable()
                Text(" $number", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onMoveUp, enabled = canUp) { PptxEditorComposables.InfoIconComposable() }
                IconButton(onClick = onMoveDown, enabled = canDown) {
                    Icon(Icons.Rounded.ArrowDownward, contentDescription = "Move down")
                }
                IconButton(onClick = onInsert) { Icon(Icons.Rounded.ContentCopy, contentDescription = "Duplicate slide") }
            }
            // One text field per text item. onEdit receives the item's position within items and
            // the new text.
            val items = slide.items()
            // A slide without text items still shows its card, with this note in place of any
            // fields.
            if (items.isEmpty()) {
                Text("No text on this slide.", style = MaterialTheme.typography.bodySmall)
            }
            items.forEachIndexed { i, item ->
                OutlinedTextField(
                    value = item.text,
                    onValueChange = { onEdit(i, it) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Pictures are counted from the slide's shapes, separately from the text items, and
            // shown only as a count: 1 gives "1 picture" and 3 gives "3 pictures".
            val pictures = slide.shapes.count { it is SlideElement.Picture }
            if (pictures > 0) {
                Text(if (pictures == 1) "1 picture" else "$pictures pictures", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Removes the selected slide (a deck keeps at least one), as an undoable [EditOp.Remove]. */
private fun deleteSlide(
    presentationState: MutableState<Presentation?>,
    editable: State<Boolean>,
    readOnlyNotice: MutableState<Boolean>,
    undoStack: MutableList<EditOp>,
    redoStack: MutableList<EditOp>,
    dirty: MutableState<Boolean>,
    revision: MutableIntState,
    slideIndex: MutableState<Int>,
) {
    // With no deck read yet, nothing happens and no notice is shown.
    val slides = presentationState.value?.slides() ?: return
    // A read-only deck gets the snackbar notice instead of a change.
    if (!isEditable(editable)) {
        setReadOnlyNotice(readOnlyNotice, true)
        return
    }
    // A deck always keeps at least one slide; the menu item is disabled in the same case.
    if (slides.size < 2) return
    // Clamped in case the selection is out of range; with 5 slides, a slideIndex of 7 removes
    // slide index 4.
    val index = slideIndex.value.coerceIn(0, slides.lastIndex)
    // The op keeps the removed slide, so undoing it can put that slide back at the same index.
    val op = EditOp.Remove(index, slides[index])
    // applyEdit already sets dirty and bumps the revision, so only the stacks are updated here.
    applyEdit(presentationState, dirty, revision, op, true)
    undoStack.add(op)
    // A new change makes the redo history invalid, so it is dropped.
    redoStack.clear()
    setSlideIndex(slideIndex, index.coerceAtMost(slides.lastIndex))
}

fun setDirty(dirty: MutableState<Boolean>, value: Boolean) {
    dirty.value = value
}

fun setRevision(revision: MutableIntState, value: Int) {
    revision.intValue = value
}

/**
 * Read both when a save starts and when it ends, to compare revisions.
 */
fun getRevision(revision: MutableIntState): Int = revision.intValue

/** Records an edit that is already made: onto the undo stack, redo history dropped, deck marked changed. */
fun recordEdit(
    undoStack: MutableList<EditOp>,
    redoStack: MutableList<EditOp>,
    dirty: MutableState<Boolean>,
    revision: MutableIntState,
    op: EditOp,
) {
    // For edits already applied to the deck: only the stacks and the change markers are updated,
    // and the op is not applied again.
    undoStack.add(op)
    redoStack.clear()
    setDirty(dirty, true)
    // The bump lets an in-flight save see that this edit came after its snapshot, so it leaves
    // dirty set.
    setRevision(revision, getRevision(revision) + 1)
}

/** Whether slide changes may be made now (the deck is read and can be written). */
fun isEditable(editable: State<Boolean>): Boolean = editable.value

fun setReadOnlyNotice(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

fun setSlideIndex(slideIndex: MutableState<Int>, index: Int) {
    slideIndex.value = index
}

fun setMenuFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

fun presentationOrNull(presentationState: MutableState<Presentation?>): Presentation? = presentationState.value

/** Does ([forward]) or undoes [op] on the open deck and marks it changed. */
fun applyEdit(
    presentationState: MutableState<Presentation?>,
    dirty: MutableState<Boolean>,
    revision: MutableIntState,
    op: EditOp,
    forward: Boolean,
) {
    // With no deck, neither dirty nor revision changes.
    val presentation = presentationState.value ?: return
    // Changes the deck in place; forward false reverses the op. Undo also marks the deck dirty,
    // even when it returns the deck to its saved content.
    presentation.apply(op, forward)
    setDirty(dirty, true)
    setRevision(revision, getRevision(revision) + 1)
}
