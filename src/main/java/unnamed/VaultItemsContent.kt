/*
 * Renders one row of the vault list for a given position. It asks the repository whether the item
 * needs an upgrade, then builds a FileItem from either a content URI or the absolute path of the
 * item's stored file. It provides LocalFileFlags with a set that holds that path when the entry is
 * encrypted, except for images awaiting upgrade. It then draws the row through VaultItemRowContent
 * using the shared screen state.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

// List item content for one vault entry.
internal class VaultItemsContent(
    private val items: List<VaultItem>,
    private val repo: com.elmedor.fylofilemanager.data.vault.VaultRepository,
    private val inputText: androidx.compose.runtime.MutableState<String>,
    private val locationText: androidx.compose.runtime.MutableState<String>,
    private val onOpenFolder: (FileItem) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val pendingItem: androidx.compose.runtime.MutableState<
            VaultItem?
            >,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the item id, so this repository check runs once per id during composition
        // rather than on every recomposition.
        val needsUpgrade = remember(item.id) { repo.needsUpgrade(item) }
        val file = remember(item.id, needsUpgrade) {
            // Items that need an upgrade are addressed by content URI, and others by the absolute
            // path of their file.
            val uri = if (needsUpgrade) repo.contentUri(item) else repo.fileFor(item.id).absolutePath
            item.toFileItem(uri)
        }
        val ctx = remember(item.id, file.path, needsUpgrade) {
            // An encrypted image that needs an upgrade gets an empty set. An encrypted document,
            // or an encrypted image that needs no upgrade, gets a set holding its path.
            if (item.encrypted && !(needsUpgrade && file.category == FileCategory.IMAGE)) {
                setOf(file.path)
            } else {
                emptySet<String>()
            }
        }
        CompositionLocalProvider(
            LocalFileFlags provides ctx,
        ) {
            // A new row object is made on each recomposition, while its handlers stay remembered
            // inside it.
            val content = VaultItemRowContent(
                file,
                inputText,
                locationText,
                onOpenFolder,
                scope,
                repo,
                item,
                needsUpgrade,
                snackbar,
                pendingItem,
            )
            content()
        }
    }
}
