/*
 * Saves the chosen home categories through the repository in a viewModelScope coroutine.
 */
package unnamed

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun SettingsViewModel.setHomeCategories(categories: List<FileCategory>) = viewModelScope.launch {
    repository.setHomeCategories(categories)
}
