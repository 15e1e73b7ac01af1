/*
 * Pairs a replaceable Transition over SelectedState with an observable IntSize state that starts
 * at IntSize.Zero.
 */
package unnamed

import androidx.compose.animation.core.Transition
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntSize

class TransitionStateHolder(
    var transition: Transition<SelectedState>,
) : a10 {
    val selectedState: MutableState<IntSize> = mutableStateOf(IntSize.Zero)
}
