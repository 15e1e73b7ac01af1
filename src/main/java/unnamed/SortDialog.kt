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
        title = { Text(stringResource(R.string.menu_view_options)) },
        text = {
            Column {
                SortField.entries.forEach { field ->
                    ChoiceRow(stringResource(fieldLabel(field)), sort.field == field) { onSort(sort.copy(field = field)) }
                }
                SortDirection.entries.forEach { direction ->
                    ChoiceRow(stringResource(if (direction == SortDirection.ASC) R.string.sort_ascending else R.string.sort_descending), sort.direction == direction) { onSort(sort.copy(direction = direction)) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(sort.foldersFirst, { onSort(sort.copy(foldersFirst = it)) })
                    Text(stringResource(R.string.sort_folders_first))
                }
                Grouping.entries.forEach { option ->
                    ChoiceRow(stringResource(groupingLabel(option)), grouping == option) { onGrouping(option) }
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

private fun fieldLabel(field: SortField): Int = when (field) {
    SortField.NAME -> R.string.sort_name
    SortField.SIZE -> R.string.sort_size
    SortField.DATE_MODIFIED -> R.string.sort_date_modified
    SortField.DATE_ADDED -> R.string.sort_date_added
    SortField.TYPE -> R.string.sort_type
}

private fun groupingLabel(grouping: Grouping): Int = when (grouping) {
    Grouping.NONE -> R.string.group_none
    Grouping.TYPE -> R.string.group_type
    Grouping.DATE -> R.string.group_date
    Grouping.FIRST_LETTER -> R.string.group_first_letter
}
