/*
 * Composable row for one vault item, built from three remembered handlers and drawn by FileRow.
 * The primary action hands the item, its FileItem form, the upgrade flag, the shared text states,
 * scope, repository and snackbar to the open routine. Click and secondary click both store the
 * item in pendingItem.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Row for a single vault item, with its open and select actions.
internal class VaultItemRowContent(
    private val file: FileItem,
    private val inputText: androidx.compose.runtime.MutableState<String>,
    private val locationText: androidx.compose.runtime.MutableState<String>,
    private val onOpenFolder: (FileItem) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repo: com.elmedor.fylofilemanager.data.vault.VaultRepository,
    private val item: VaultItem,
    private val needsUpgrade: Boolean,
    private val snackbar: SnackbarHostState,
    private val pendingItem: androidx.compose.runtime.MutableState<
            VaultItem?
            >,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on the item, its file form, the upgrade flag and the shared state the action
        // captures, so it is rebuilt only when one of these changes.
        val open = remember(inputText, locationText, onOpenFolder, scope, repo, item, file, needsUpgrade) {
            LaunchOpenItemAction(
                item,
                file,
                needsUpgrade,
                onOpenFolder,
                scope,
                inputText,
                locationText,
                repo,
                snackbar,
            )
        }
        // Both selection handlers are recreated only when item changes.
        val select = remember(item) { SelectItemAction(item, pendingItem) }
        val selectAlt = remember(item) { SelectItemAlternateAction(item, pendingItem) }
        // The two false arguments are passed by position, as in the folder listing row.
        FileRow(
            file,
            false,
            false,
            onPrimary = open,
            onClick = select,
            onSecondaryClick = selectAlt,
        )
    }
}
