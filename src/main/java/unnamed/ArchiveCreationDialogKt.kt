/*
 * Renders a modal dialog for creating a zip archive from a number of selected items, collecting an
 * archive name, a protection algorithm, an optional password and a file-name encryption switch.
 * All inputs live in local Compose state, and validity flags are recomputed from that state on
 * every recomposition. Those flags drive the error hints and whether the Create button is enabled.
 * On Create the state is packed into an ArchiveRequest and handed to onConfirm, while Cancel or an
 * outside dismissal calls onDismiss.
 */
package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ShowArchiveCreationDialog(
    count: Int,
    defaultName: String,
    onConfirm: (ArchiveRequest) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on defaultName, so a new default resets the field, and the extension is stripped
    // because the text field shows it as a fixed suffix; for example "photos.zip" becomes
    // "photos".
    var archiveName by remember(defaultName) { mutableStateOf(defaultName.removeSuffix(".zip")) }
    // These states are not keyed, so they keep their values when defaultName changes.
    var algorithm by remember { mutableStateOf(EncryptionAlgorithm.NONE) }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var encryptionEnabled by remember { mutableStateOf(false) }

    // Trims and strips the extension again in case the user typed it, so " report.zip " becomes
    // "report" and is validated as "report.zip".
    val baseName = archiveName.trim().removeSuffix(".zip")
    val isNameValid = baseName.isNotBlank() && FileNameValidator.isValidFileName("$baseName.zip")
    // Any algorithm other than NONE needs a password of at least four characters that equals its
    // confirmation: "abc" fails, while "abcd" with "abcd" passes.
    val passwordInvalid =
        algorithm != EncryptionAlgorithm.NONE && (password.length < 4 || password != confirmPassword)
    val canSubmit = isNameValid && !passwordInvalid

    // Choosing NONE also turns file-name encryption off, so a later switch back to AES-256 starts
    // with it disabled; the typed passwords are kept.
    fun onAlgorithmSelected(newAlgo: EncryptionAlgorithm) {
        algorithm = newAlgo
        if (newAlgo == EncryptionAlgorithm.NONE) {
            encryptionEnabled = false
        }
    }

    // The request carries baseName rather than the raw field text, so surrounding spaces and a
    // typed extension never reach onConfirm.
    fun submitArchive() {
        // The password and name encryption only apply to AES-256 archives
        val archivePassword = if (algorithm == EncryptionAlgorithm.AES_256) password else null
        // The switch value alone is not enough, which guards against a stale true surviving an
        // algorithm change.
        val shouldEncrypt = algorithm == EncryptionAlgorithm.AES_256 && encryptionEnabled

        onConfirm(
            ArchiveRequest(
                archiveName = baseName,
                password = archivePassword,
                encryptFileNames = shouldEncrypt,
            ),
        )
    }

    // Create is enabled only when canSubmit holds, so submitArchive never runs with an invalid
    // name or password.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ArchiveDialogDefaults.title(),
        shape = AppShapes.dialog,
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            ) {
                // Chooses singular only for exactly one item: 1 gives "1 selected item", while 0
                // or 3 give the plural.
                Text(
                    text = "$count selected item${if (count == 1) "" else "s"}",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                )

                // The error is hidden while the field is empty, so an untouched empty name is not
                // shown in red, yet Create stays disabled because a blank name is invalid.
                OutlinedTextField(
                    value = archiveName,
                    onValueChange = { archiveName = it },
                    label = ArchiveDialogDefaults.nameLabel(),
                    suffix = ArchiveDialogDefaults.nameSuffix(),
                    isError = archiveName.isNotEmpty() && !isNameValid,
                    supportingText = ArchiveDialogDefaults.nameError().takeIf { archiveName.isNotEmpty() && !isNameValid },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                Text(
                    text = "Protection",
                    style = MaterialTheme.typography.labelLarge,
                )

                // Every algorithm entry gets an equal-width segment, and selection goes through
                // onAlgorithmSelected so the NONE reset applies.
                ConnectedToggleGroup(
                    items = EncryptionAlgorithm.entries,
                    selected = algorithm,
                    onSelect = { onAlgorithmSelected(it) },
                    labelOf = { it.label },
                    equalWidth = true,
                )

                // The password fields and the switch appear only for AES-256, which matches
                // submitArchive sending a password only in that case.
                if (algorithm == EncryptionAlgorithm.AES_256) {
                    // The mismatch hint waits until the confirmation has text, although an empty
                    // confirmation still blocks Create through passwordInvalid.
                    val isMismatch = confirmPassword.isNotEmpty() && confirmPassword != password

                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = ArchiveDialogDefaults.passwordLabel(),
                        supportingText = ArchiveDialogDefaults.passwordHint(),
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it },
                        label = ArchiveDialogDefaults.confirmPasswordLabel(),
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        isError = isMismatch,
                        supportingText = ArchiveDialogDefaults.passwordMismatch().takeIf { isMismatch },
                    )

                    // Tapping anywhere on the row flips the same state as the switch, giving the
                    // label a larger touch target.
                    Row(
                        modifier =
                            Modifier.fillMaxWidth().clickable(onClick = { encryptionEnabled = !encryptionEnabled }),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Encrypt file names",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                text =
                                    "Shows neutral payload names outside Fylo; " +
                                        "original names are restored when Fylo extracts it.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        Switch(
                            checked = encryptionEnabled,
                            onCheckedChange = { encryptionEnabled = it },
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { submitArchive() },
                shapes = ButtonDefaults.shapes(),
                enabled = canSubmit,
            ) {
                Text("Create")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
