/*
 * Shows a confirmation dialog listing the paths to hide, one per line. On confirm, it adds them to
 * the app container's hidden-files repository and then calls onHideDismiss and onChanged. Encrypt
 * requests show no dialog: an effect clears the request and forwards only its first path.
 */
package unnamed

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource

/**
 * The confirm dialog for hiding [hidePaths] from listings (shown while non-null). Encrypting
 * [encryptPaths] opens the encryptor ([onEncrypt]) with the first of them.
 */
@Composable
fun HideAndEncryptDialogs(
    hidePaths: List<String>?,
    encryptPaths: List<String>?,
    onHideDismiss: () -> Unit,
    onEncryptDismiss: () -> Unit,
    onMessage: (String) -> Unit,
    onChanged: () -> Unit,
    onEncrypt: (String) -> Unit = {},
) {
    val container = LocalAppContainer.current
    hidePaths?.let { paths ->
        AlertDialog(
            onDismissRequest = onHideDismiss,
            title = { Text(stringResource(R.string.action_hide)) },
            text = { Text(paths.joinToString("\n")) },
            confirmButton = {
                TextButton(onClick = {
                    container.hiddenFiles.hide(paths)
                    onHideDismiss()
                    onChanged()
                }) { Text(stringResource(R.string.action_hide)) }
            },
            dismissButton = { TextButton(onClick = onHideDismiss) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Keyed on the list, so the effect runs again only when a different list arrives; an empty
    // list is dismissed without calling onEncrypt.
    if (encryptPaths != null) LaunchedEffect(encryptPaths) {
        onEncryptDismiss()
        encryptPaths.firstOrNull()?.let(onEncrypt)
    }
}
