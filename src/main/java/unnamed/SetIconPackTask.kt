/*
 * Passes the selected icon pack to the repository without blocking the caller.
 */
package unnamed

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun SettingsViewModel.setIconPack(value: IconPack) = viewModelScope.launch {
    repository.setIconPack(value)
}
