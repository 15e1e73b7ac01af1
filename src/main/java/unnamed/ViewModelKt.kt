package unnamed

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope

private val LOCK = Any()

internal val ViewModel.viewModelScope: CoroutineScope
    get() {
        // Without the lock, two threads could each create and store a separate scope for one view
        // model.
        synchronized(LOCK) {
            // reuse the scope stored on this view model, or create and store a new one
            var scope: CloseableCoroutineScope? =
                getCloseable("androidx.lifecycle.viewmodel.internal.ViewModelCoroutineScope.JOB_KEY")
            if (scope == null) {
                scope = createViewModelScope()
                addCloseable("androidx.lifecycle.viewmodel.internal.ViewModelCoroutineScope.JOB_KEY", scope)
            }
            return scope
        }
    }
