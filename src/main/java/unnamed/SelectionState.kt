package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

/** Whether a browser screen is in selection mode, shared through the container. */
class SelectionState {
    val active = MutableStateFlow(false)
}
