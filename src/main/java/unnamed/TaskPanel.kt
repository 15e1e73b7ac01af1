package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the shell shows the badge of running file operations. */
class TaskPanel {
    data class State(val isVisible: Boolean = true)

    val state: StateFlow<State> = MutableStateFlow(State())
}
