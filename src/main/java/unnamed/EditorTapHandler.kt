/*
 * Sets flag to true while a pointer is held down and back to false after the pointer is released
 * or the press is cancelled, using onPress and tryAwaitRelease.
 */
package unnamed

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class EditorTapHandler(private val flag: MutableState<Boolean>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onPress = {
            flag.value = true
            tryAwaitRelease()
            flag.value = false
        })
    }
}
