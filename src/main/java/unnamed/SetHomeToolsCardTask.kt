/*
 * Stores the tools card flag asynchronously; the caller gets the launched Job at once.
 */
package unnamed

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun SettingsViewModel.setHomeToolsCard(enabled: Boolean) = viewModelScope.launch {
    repository.setHomeToolsCard(enabled)
}
