package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * A ViewModelProvider.Factory from a lambda, for view models built from the container's parts.
 * The lambda runs only when no view model exists yet under the requested key.
 */
class ViewModelFactory<VM : ViewModel>(private val build: () -> VM) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = build() as T
}
