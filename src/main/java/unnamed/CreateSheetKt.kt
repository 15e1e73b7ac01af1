/*
 * Shows a modal bottom sheet where the user types a name, chooses between folder and file, and
 * hands the trimmed name and that choice to onCreate. CreateSheet owns two remembered states, the
 * kind and the name, and recomputes validity from the name on every recomposition. SheetContent
 * reads those states and writes them back through small helper functions. Create is enabled only
 * while the name is valid, and error styling appears only once something has been typed.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.ui.text.input.ImeAction

// Bottom sheet for the user to pick a folder or file name and create it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateSheet(
    onDismiss: () -> Unit,
    onCreate: (String, Boolean) -> Unit,
    isFolder: Boolean = true
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // remember has no key, so isFolder seeds the toggle only on first composition, and later
    // changes to the parameter are ignored while the sheet stays composed.
    val isFolderState = remember { mutableStateOf(isFolder) }
    val nameState = remember { mutableStateOf("") }
    // A blank name fails before the validator is called; for example "   " gives isNotBlank false,
    // so Create stays disabled.
    val isValid = nameState.value.isNotBlank() && FileNameValidator.isValidName(nameState.value)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = AppShapes.sheet
    ) {
        SheetContent(
            isNameValid = isValid,
            isFolderState = isFolderState,
            nameState = nameState,
            onDismiss = onDismiss,
            onCreate = onCreate
        )
    }
}

@Composable
private fun NameLabel(isFolderState: Boolean) {
    Text(if (isFolderState) "Folder name" else "File name")
}

@Composable
private fun NameErrorSupportingText(isNameValid: Boolean, nameState: String) {
    // An empty field shows no message, so a freshly opened sheet does not start out in an error
    // state.
    if (nameState.isNotEmpty() && !isNameValid) {
        Text("Name can't contain / \\ : * ? \" < > |")
    }
}


// Content column for [CreateSheet], with header, file/folder toggle, name field and actions.
@Composable
private fun ColumnScope.SheetContent(
    isNameValid: Boolean,
    isFolderState: MutableState<Boolean>,
    nameState: MutableState<String>,
    onDismiss: () -> Unit,
    onCreate: (String, Boolean) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = NotebookSpacing.horizontalPadding())
            .padding(bottom = NotebookSpacing.bottomPadding()),
        verticalArrangement = Arrangement.spacedBy(NotebookSpacing.itemSpacing())
    ) {
        Text(
            text = "Create",
            style = AppTheme.typography.titleLarge
        )

        // The two items are true for folder and false for file, and the selected value is written
        // straight back into isFolderState.
        ConnectedToggleGroup(
            items = listOf(true, false),
            selected = isFolderState.value,
            onSelect = { onIsFolderChanged(isFolderState, it) },
            labelOf = { folderOrFileLabel(it) },
            iconOf = { folderOrFileIcon(it) }
        )

        TextField(
            value = nameState.value,
            onValueChange = { onNameChanged(nameState, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { NameLabel(isFolderState.value) },
            supportingText = { NameErrorSupportingText(isNameValid, nameState.value) },
            isError = nameState.value.isNotEmpty() && !isNameValid,
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done,
            ),
            singleLine = true
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.buttonSpacing(), Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
            // Disabling the button while invalid means submitName only runs for a name that passed
            // validation.
            Button(
                onClick = { submitName(onCreate, nameState, isFolderState) },
                enabled = isNameValid
            ) {
                Text("Create")
            }
        }
    }
}

private fun folderOrFileLabel(isFolder: Boolean) = if (isFolder) "Folder" else "File"

private fun folderOrFileIcon(isFolder: Boolean): ImageVector = if (isFolder) Icons.Default.Folder else Icons.Default.Description

private fun onIsFolderChanged(isFolderState: MutableState<Boolean>, isFolder: Boolean) {
    isFolderState.value = isFolder
}

private fun submitName(
    onCreate: (String, Boolean) -> Unit,
    nameState: MutableState<String>,
    isFolderState: MutableState<Boolean>
) {
    // Validation ran on the untrimmed text but the callback gets it trimmed, so " notes " arrives
    // as "notes"; the sheet is not closed here and that is left to onCreate.
    onCreate(nameState.value.trim(), isFolderState.value)
}

private fun onNameChanged(nameState: MutableState<String>, name: String) {
    nameState.value = name
}
