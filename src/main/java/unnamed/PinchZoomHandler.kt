/*
 * Installs pinch zoom as a pointer input handler: awaitEachGesture restarts PinchZoomGestureJob
 * for every new gesture, and all of them share the same zoom state.
 */
package unnamed

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class PinchZoomHandler(private val zoom: MutableFloatState) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        PinchZoomGestureJob(zoom).invoke(this)
    }
}
