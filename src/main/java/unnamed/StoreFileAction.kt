/*
 * Callback that records the given file as the selected one when invoked.
 */
package unnamed

import androidx.compose.runtime.MutableState

class StoreFileAction(val vaultFile: VaultFile, val selected: MutableState<VaultFile?>) : () -> Unit {
    override fun invoke() {
        selected.value = vaultFile
    }
}
