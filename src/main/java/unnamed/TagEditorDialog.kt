/*
 * Shows a dialog with a name field and a row of colour swatches, holding both as local state until
 * Save hands the trimmed name and the chosen colour to the caller. Nothing is stored here; what a
 * confirmed pair does is left to onConfirm.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Asks for a tag's name and colour; [onConfirm] gets them, [onDismiss] closes without a change. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TagEditorDialog(
    title: String,
    initialName: String,
    initialColor: TagColor,
    onConfirm: (String, TagColor) -> Unit,
    onDismiss: () -> Unit,
) {
    // The initial values are read only on first composition, since remember has no key, so new
    // initialName or initialColor values passed while the dialog stays open do not replace the
    // user's edits.
    var name by remember { mutableStateOf(initialName) }
    var color by remember { mutableStateOf(initialColor) }
    // Save stays disabled for a blank name, so onConfirm never gets an empty or whitespace-only
    // name; the trim removes outer spaces, so "  Work " arrives as "Work".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim(), color) }, enabled = name.isNotBlank()) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(NotebookSpacing.medium)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small)) {
                    // One 32 dp circle per TagColor entry, in declaration order; the chosen one
                    // gets a 3 dp ring in the onSurface colour, and a tap makes that colour the
                    // choice.
                    TagColor.entries.forEach { option ->
                        Box(
                            Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(option.color)
                                .border(if (option == color) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                .clickable { color = option },
                        )
                    }
                }
            }
        },
    )
}
