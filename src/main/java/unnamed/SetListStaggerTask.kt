/*
 * Saves the list stagger setting; an unfinished write is cancelled when the ViewModel is cleared.
 */
package unnamed

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun SettingsViewModel.setListStagger(value: Boolean) = viewModelScope.launch {
    repository.setListStagger(value)
}
