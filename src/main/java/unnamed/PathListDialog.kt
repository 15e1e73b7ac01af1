/*
 * Shows a list of paths in a dialog whose text can be selected and copied, closed by OK or a tap
 * outside.
 */
package unnamed

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shows [paths] as selectable text, one a line. */
@Composable
fun PathListDialog(paths: List<String>, onDismiss: () -> Unit) {
    // Both OK and a dismiss request call onDismiss; an empty list shows an empty body.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { SelectionContainer { Text(paths.joinToString("\n")) } },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) } },
    )
}
