/*
 * Enables or disables one home shortcut by handing both arguments to the repository in a
 * viewModelScope coroutine.
 */
package unnamed

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun SettingsViewModel.toggleHomeShortcut(shortcut: HomeShortcut, enabled: Boolean) = viewModelScope.launch {
    repository.toggleHomeShortcut(shortcut, enabled)
}
