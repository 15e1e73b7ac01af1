/*
 * Callback that, when invoked, launches a coroutine in the given scope to open a vault file for
 * viewing; invoke returns at once, while decryption, entry lookup and any snackbar happen later in
 * that coroutine.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VaultFileOpenAction(
    val scope: CoroutineScope,
    val vault: AdvancedVault,
    val vaultFile: VaultFile,
    val onOpen: (FileItem) -> Unit,
    val snackbar: SnackbarHostState,
    val message: String,
    val container: AppContainer
) : () -> Unit {

    override fun invoke() {
        launchFileOpen()
    }

    // Decrypts the file for viewing and opens its entry, or shows the message when that fails.
    private fun launchFileOpen() {
        this.scope.launch {
            val decrypted = vault.decryptForViewing(vaultFile.id)
            // A null decryption result skips the repository lookup and ends in the snackbar, as a
            // missing entry does.
            val item = decrypted?.let { container.fileRepository.findEntry(it.absolutePath) }
            if (item != null) {
                onOpen(item)
                return@launch
            }
            snackbar.showSnackbar(message)
        }
    }
}
