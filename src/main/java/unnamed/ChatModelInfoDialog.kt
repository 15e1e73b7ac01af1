/*
 * Shows the model info dialog; once "Report a problem" is tapped, ChatReportDialog replaces it,
 * and closing the report also dismisses this dialog.
 */
package unnamed

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Names the current chat model and where it runs; "Report a problem" opens [ChatReportDialog] for
 * the same model.
 */
@Composable
fun ChatModelInfoDialog(modelName: String, onDismiss: () -> Unit) {
    var reporting by remember { mutableStateOf(false) }
    // The early return keeps the two dialogs from showing together.
    if (reporting) {
        // Closing the report resets the flag and calls onDismiss, so the user doesn't land back on
        // the info dialog.
        ChatReportDialog(modelName) { reporting = false; onDismiss() }
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(modelName) },
        text = { Text("Answers are generated on this device by $modelName. Nothing is uploaded. It can be wrong, so check anything that matters.") },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        dismissButton = { TextButton(onClick = { reporting = true }) { Text("Report a problem") } },
    )
}
