/*
 * Forwards the icon scale value to the repository inside viewModelScope and returns its Job.
 */
package unnamed

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun SettingsViewModel.setIconScale(value: Int) = viewModelScope.launch {
    repository.setIconScale(value)
}
