/*
 * The DOCX editor (route editor_docx/{path}): the document is rendered with editing on
 * (RenderDocumentCoroutine -> DocxDocumentRenderer), so its plain-text paragraphs are editable in
 * the WebView through the page's edit script (DocxEditScript). The toolbar runs ParagraphActions
 * on the paragraph holding the cursor (RunParagraphActionRef), and Save hands the script's edits
 * to SaveEditsCoroutine, which writes them into the .docx through DocxEditor (or into a copy).
 * After a save the screen leaves edit mode and shows the saved document.
 */
package unnamed

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.launch

/**
 * Runs the DOCX editor from a few state holders that rendering, the toolbar and saving all share:
 * editing, dirty, saving, revision and the WebView reference. The page is rendered again whenever
 * editing or revision changes, because both are keys of rememberOfficePage. A save reads the page
 * script's edits through evaluateJavascript and hands them to SaveEditsCoroutine in the screen's
 * coroutine scope. The page reports its changes through EditListener, which posts to the view so
 * dirty is set on the main thread. Both the system and the top-bar back ask for confirmation while
 * editing with unsaved changes.
 */
@Composable
fun DocxEditorScreen(path: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val entry = remember(path) { fileItemFromPath(path) }
    val file = remember(path) { File(path) }
    val labels = remember { Labels() }
    // Editing reflows the text to the screen's width; a save leaves edit mode (resetEditStates).
    val reflow = remember(path) { mutableStateOf(true) }
    // The screen opens in edit mode, so the first render already marks paragraphs editable.
    val editing = remember(path) { mutableStateOf(true) }
    val dirty = remember(path) { mutableStateOf(false) }
    // Blocks a second save while one runs, disables Save and the toolbar, and picks the busy text.
    val saving = remember(path) { mutableStateOf(false) }
    // Counts the saves; each one renders the saved file again.
    val revision = remember(path) { mutableIntStateOf(0) }
    // Set by OfficePageView's factory and cleared when that view is disposed; save does nothing
    // while it is null.
    val webView = remember(path) { mutableStateOf<WebView?>(null) }
    val snackbarHost = remember { SnackbarHostState() }
    // Not keyed on path, unlike the state above.
    var confirmDiscard by remember { mutableStateOf(false) }
    // Re-runs whenever path, editing or revision changes; reflow and editing are handed over as
    // state objects and read when the render runs.
    val document = rememberOfficePage(path, editing.value, revision.intValue, fallback = "This document could not be read.") {
        RenderDocumentCoroutine(file, labels, reflow, editing)(this).html
    }

    // Remembered per path and built from the same state holders, so toolbar clicks always reach
    // the WebView currently in webView.
    val runAction = remember(path) {
        RunParagraphActionRef(
            editing, dirty, webView, scope, snackbarHost,
            "This paragraph can't be changed.", "Paragraph deleted", "Undo",
        )
    }

    // backup is false for Save and the dialog's Save, and true only for "Save as copy".
    fun save(backup: Boolean) {
        val view = webView.value ?: return
        // saving is set before the asynchronous script call, so a second tap during that call is
        // dropped.
        if (saving.value) return
        saving.value = true
        // The callback gets the result encoded as a JSON value: the JSON text from fyCollectEdits
        // arrives as a quoted string literal, and a page whose script did not define the function
        // gives null.
        view.evaluateJavascript("window.fyCollectEdits?window.fyCollectEdits():null") { edits ->
            scope.launch {
                // Launched in the composition's scope, so the save is cancelled if the screen
                // leaves composition.
                SaveEditsCoroutine(
                    edits, backup, file, container, path, saving,
                    onSaved = {}, snackbarHost, "Document saved", editing, dirty, revision, context,
                    "The document could not be saved.",
                ).run()
            }
        }
    }

    // Only while editing with unsaved changes; otherwise system back falls through to the next
    // handler.
    BackHandler(enabled = editing.value && dirty.value) { confirmDiscard = true }
    if (confirmDiscard) {
        // Discard leaves the screen; Save saves in place and keeps the user on the screen.
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            title = { Text("Discard changes?") },
            text = { Text("Your edits to this document have not been saved.") },
            confirmButton = {
                TextButton(onClick = { confirmDiscard = false; onBack() }) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDiscard = false; save(backup = false) }) { Text("Save") }
            },
        )
    }

    // Its back action follows the same rule as the BackHandler, so the top-bar back and the system
    // back both ask before dropping edits.
    ViewerScaffold(
        title = entry.name,
        onBack = { if (editing.value && dirty.value) confirmDiscard = true else onBack() },
        onShare = { FileUris.share(context, listOf(entry)) },
        onOpenWithSystemApp = { FileUris.openWithSystemApp(context, entry) },
        modifier = modifier,
        filePath = path,
        actions = {
            if (editing.value) {
                // Disabled until a page has rendered and during a save.
                IconButton(onClick = { save(backup = false) }, enabled = document.html != null && !saving.value) {
                    Icon(Icons.Filled.Save, contentDescription = "Save")
                }
            } else {
                // Setting editing, a render key, renders the document again with its paragraphs
                // marked editable.
                IconButton(onClick = { editing.value = true }, enabled = document.html != null) {
                    Icon(Icons.Filled.Edit, contentDescription = "Edit")
                }
            }
        },
        menuItems = if (editing.value) {
            // The copy option exists only in edit mode.
            listOf(ActionItem(Icons.Filled.FileCopy, "Save as copy") { save(backup = true) })
        } else {
            emptyList()
        },
        content = {
            Box(Modifier.fillMaxSize()) {
                // Whenever html is null the busy text shows, reading "Saving document…" while a
                // save is in progress.
                OfficePageState(document, "Can't open this document", if (saving.value) "Saving document…" else "Opening document…") { html ->
                    Column(Modifier.fillMaxSize()) {
                        // The page's edit script reports every change through FyloDocxEditor, which sets dirty.
                        OfficePageView(file, html, webView, Modifier.weight(1f).fillMaxWidth(), "FyloDocxEditor") { view ->
                            EditListener { view.post { dirty.value = true } }
                        }
                        // The toolbar exists only in edit mode and is greyed out during a save.
                        if (editing.value) ParagraphToolbar(runAction, enabled = !saving.value)
                    }
                }
                // Drawn over the page at the bottom, inside the same Box.
                SnackbarHost(snackbarHost, Modifier.align(Alignment.BottomCenter))
            }
        },
    )
}

/** The paragraph and text actions of the editor, run on the paragraph holding the cursor. */
@Composable
private fun ParagraphToolbar(onAction: (ParagraphAction) -> Unit, enabled: Boolean) {
    // Open state of each dropdown, local to this toolbar.
    var styleMenu by remember { mutableStateOf(false) }
    var listMenu by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxWidth(), color = AppTheme.colorScheme.surfaceContainer) {
        // Scrolls sideways, so every button stays reachable on narrow screens.
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onAction(ParagraphAction.BOLD) }, enabled = enabled) {
                Icon(Icons.Filled.FormatBold, contentDescription = "Bold")
            }
            IconButton(onClick = { onAction(ParagraphAction.ITALIC) }, enabled = enabled) {
                Icon(Icons.Filled.FormatItalic, contentDescription = "Italic")
            }
            IconButton(onClick = { onAction(ParagraphAction.UNDERLINE) }, enabled = enabled) {
                Icon(Icons.Filled.FormatUnderlined, contentDescription = "Underline")
            }
            Box {
                IconButton(onClick = { styleMenu = true }, enabled = enabled) {
                    Icon(Icons.Filled.TextFields, contentDescription = "Paragraph style")
                }
                // Each item closes its menu before running its action.
                DropdownMenu(expanded = styleMenu, onDismissRequest = { styleMenu = false }) {
                    listOf(
                        ParagraphAction.NORMAL to "Normal text",
                        ParagraphAction.TITLE to "Title",
                        ParagraphAction.HEADING_1 to "Heading 1",
                        ParagraphAction.HEADING_2 to "Heading 2",
                        ParagraphAction.HEADING_3 to "Heading 3",
                    ).forEach { (action, label) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { styleMenu = false; onAction(action) })
                    }
                }
            }
            Box {
                IconButton(onClick = { listMenu = true }, enabled = enabled) {
                    Icon(Icons.AutoMirrored.Filled.FormatListBulleted, contentDescription = "List")
                }
                DropdownMenu(expanded = listMenu, onDismissRequest = { listMenu = false }) {
                    listOf(
                        ParagraphAction.BULLET_LIST to "Bulleted list",
                        ParagraphAction.NUMBERED_LIST to "Numbered list",
                        ParagraphAction.NO_LIST to "No list",
                    ).forEach { (action, label) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { listMenu = false; onAction(action) })
                    }
                }
            }
            // The page script hides the paragraph and keeps it, so fyRestoreParagraph can bring it
            // back.
            IconButton(onClick = { onAction(ParagraphAction.DELETE) }, enabled = enabled) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete paragraph")
            }
        }
    }
}


/** What the edit script calls (on a background thread) after each change of the page. */
private class EditListener(private val onChange: () -> Unit) {
    /**
     * The annotation is what makes changed() callable from the page's script.
     */
    @JavascriptInterface
    fun changed() = onChange()
}
