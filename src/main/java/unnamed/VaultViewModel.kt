/*
 * Keeps the vault item list as observable state, loaded through the repository; moving an item out
 * reports a message through the caller's callback and, on success, reloads the list.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmedor.fylofilemanager.data.vault.VaultRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Exposes the items stored in the vault; the list is null while it is being loaded.
 */
class VaultViewModel(
    private val vault: VaultRepository
) : ViewModel() {

    private val mutableState = MutableStateFlow<List<VaultItem>?>(null)

    val state: StateFlow<List<VaultItem>?> = mutableState.asStateFlow()

    fun moveOut(id: String, onResult: (String) -> Unit) {
        viewModelScope.launch {
            val result = vault.moveOut(id)
            if (result.isSuccess) { onResult("Moved out of vault"); reload() }
                // On failure, reports the exception's message, or a fixed fallback when it has
                // none.
                result.exceptionOrNull()?.let { onResult(it.message ?: "Couldn't move out") }
        }
    }

    fun reload() {
        viewModelScope.launch {
            // Clearing first makes every reload, not only the first load, show the loading state.
            mutableState.value = null
            mutableState.value = vault.list()
        }
    }
}
