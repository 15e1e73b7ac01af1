/*
 * Returns true only when the recomposer's state is ShutDown.
 */
package unnamed

import androidx.compose.runtime.Recomposer

fun recomposerJoinCheck(state: Recomposer.State): Boolean {
    return state == Recomposer.State.ShutDown
}
