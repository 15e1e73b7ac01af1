package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The file layout (list or grid) that the shell hands to screens through LocalLayout. */
class LayoutSettings {
    data class State(val layout: DefaultView = DefaultView.LIST)

    val state: StateFlow<State> = MutableStateFlow(State())
}
