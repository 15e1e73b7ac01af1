/*
 * A dialog with one single-line field for a folder path, prefilled with initialPath. OK passes the
 * trimmed text to onConfirm, and the second button either opens the storage picker or cancels.
 */
package unnamed

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/** Asks for a folder path to go to; [onPickStorage] offers the storage picker instead when [showStoragePicker]. */
@Composable
fun PathInputDialog(
    initialPath: String,
    onConfirm: (String) -> Unit,
    onPickStorage: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    showStoragePicker: Boolean = true,
) {
    // remember reads initialPath only on first composition, so a later initialPath does not
    // replace what was typed.
    var text by remember { mutableStateOf(initialPath) }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier,
        text = { OutlinedTextField(text, { text = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onConfirm(text.trim()) }, enabled = text.isNotBlank()) {
                // The OK button is disabled while the text is blank, so onConfirm never receives
                // an empty path.
                Text(stringResource(android.R.string.ok))
            }
        },
        dismissButton = {
            if (showStoragePicker) {
                // In this mode there is no Cancel button, so the dialog is closed only through
                // onDismissRequest.
                TextButton(onClick = onPickStorage) { Text(stringResource(R.string.internal_storage)) }
            } else {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            }
        },
    )
}
