package unnamed

import androidx.compose.runtime.MutableState

/** Shows or hides an overlay (a row's menu) held in [state]. */
internal fun setOverlayValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
