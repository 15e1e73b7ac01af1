package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/** Picks a listing's sort field, direction, folders-first and grouping. */
@Composable
fun SortDialog(
    sort: FileSort,
    grouping: Grouping,
    onSort: (FileSort) -> Unit,
    onGrouping: (Grouping) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) } },
        text = {
            Column {
                SortField.entries.forEach { field ->
                    ChoiceRow(field.name, sort.field == field) { onSort(sort.copy(field = field)) }
                }
                SortDirection.entries.forEach { direction ->
                    ChoiceRow(direction.name, sort.direction == direction) { onSort(sort.copy(direction = direction)) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(sort.foldersFirst, { onSort(sort.copy(foldersFirst = it)) })
                    Text("Folders first")
                }
                Grouping.entries.forEach { option ->
                    ChoiceRow(option.name, grouping == option) { onGrouping(option) }
                }
            }
        },
    )
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.selectable(selected, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick)
        Text(label)
    }
}
