package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The app's file clipboard: copy or cut paths here, then paste them into another folder. */
class Clipboard {
    private val _state = MutableStateFlow(ClipboardState())
    val state: StateFlow<ClipboardState> = _state.asStateFlow()

    fun copy(paths: List<String>) {
        _state.value = ClipboardState(paths, isMove = false)
    }

    fun cut(paths: List<String>) {
        _state.value = ClipboardState(paths, isMove = true)
    }

    fun items(): List<String> = _state.value.items

    /** Empties the clipboard, e.g. once cut items have been pasted (moved). */
    fun clear() {
        _state.value = ClipboardState()
    }
}
