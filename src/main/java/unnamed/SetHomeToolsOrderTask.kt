/*
 * Persists the home tools order in a coroutine tied to the ViewModel's lifetime.
 */
package unnamed

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun SettingsViewModel.setHomeToolsOrder(order: HomeToolsOrder) = viewModelScope.launch {
    repository.setHomeToolsOrder(order)
}
