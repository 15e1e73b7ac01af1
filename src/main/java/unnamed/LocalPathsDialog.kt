/*
 * Shows a list of paths as selectable, scrollable text and copies all of them to the clipboard as
 * one plain-text clip.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Shows the absolute paths of local files, one a line, with a button that copies them as text. */
@Composable
fun LocalPathsDialog(paths: List<String>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The text is joined once, so the copied clip matches the shown text exactly; an empty list
    // gives empty text and the title "0 paths".
    val text = paths.joinToString("\n")
    // Copy sets the clip labelled "paths" and then dismisses; Close only dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (paths.size == 1) "Path" else "${paths.size} paths") },
        text = {
            SelectionContainer(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                // The enclosing container caps the height at 320 dp and scrolls, so a long list
                // keeps the buttons on screen; SelectionContainer lets part of the text be
                // selected.
                Text(text)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("paths", text))
                onDismiss()
            }) { Text("Copy") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
