/*
 * Builds the vault list rows for a lazy list. Invoking it with a LazyListScope emits one item per
 * VaultFile, keyed by the entry's id. Each row gets a shape from its index and the current vault
 * entry count, and a long click that stores the entry as selected. A click launches openVaultFile
 * in the given coroutine scope, and the row content is drawn inside a clipped Surface. The click
 * lambdas are remembered, so they are rebuilt only when their keys change.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [LazyListScope] block that renders one clickable row per vault entry in [items].
 */
class VaultItemsIndexedContent(
    private val items: List<VaultFile>,
    private val coroutineScope: CoroutineScope,
    private val vault: AdvancedVault,
    private val appContainer: AppContainer,
    private val onOpen: (FileEntry) -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val message: String,
    private val vaultItemsState: State<List<VaultFile>>,
    private val selectedFileState: MutableState<VaultFile?>,
    private val context: Context
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Keying by id lets row state follow an entry when the list reorders or items are removed.
        scope.itemsIndexed(
            items = items,
            key = { _, item -> item.id },
            itemContent = { index, item ->
                val backgroundColor = MaterialTheme.colorScheme.outline
                // The shape depends on the row's position among all vault entries
                val shape = groupedItemShape(index, vaultItemsState.value.size)
                val onLongClick: () -> Unit = remember(item) { { selectedFileState.value = item } }
                val onClick: () -> Unit = remember(
                    coroutineScope, vault, item, appContainer, onOpen, snackbarHostState, message
                ) {
                    {
                        // showSnackbar suspends, so opening runs in coroutineScope rather than
                        // inside the click callback.
                        coroutineScope.launch {
                            openVaultFile(vault, item, onOpen, snackbarHostState, appContainer, message)
                        }
                    }
                }
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(groupedItemShape(index, vaultItemsState.value.size))
                        .combinedClickable(onLongClick = onLongClick, onClick = onClick),
                    shape = shape,
                    color = backgroundColor
                ) {
                    // The row receives the same selection state that the long click writes.
                    composeFileRow(item, context, selectedFileState)
                }
            }
        )
    }
}
