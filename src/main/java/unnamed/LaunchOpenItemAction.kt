/*
 * Bundles the vault item, its FileItem form, the upgrade flag and the screen's shared state into
 * one click handler, so the row only needs a plain function.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState

// Opens the row's entry through the screen's open-item routine.
internal class LaunchOpenItemAction(
    private val item: VaultItem,
    private val file: FileItem,
    private val needsUpgrade: Boolean,
    private val onOpenFolder: (FileItem) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val inputText: androidx.compose.runtime.MutableState<String>,
    private val locationText: androidx.compose.runtime.MutableState<String>,
    private val repo: com.elmedor.fylofilemanager.data.vault.VaultRepository,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    /**
     * The arguments are positional, so their order follows launchOpenItem's parameter list rather
     * than this class's constructor order.
     */
    override fun invoke() {
        launchOpenItem(
            onOpenFolder,
            scope,
            inputText,
            locationText,
            repo,
            snackbar,
            item,
            file,
            needsUpgrade,
        )
    }
}
