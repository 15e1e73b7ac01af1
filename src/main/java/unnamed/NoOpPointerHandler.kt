/*
 * Pointer-input handler with an empty suspend body, so it returns immediately and handles no
 * events.
 */
package unnamed

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object NoOpPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {

    }
}
