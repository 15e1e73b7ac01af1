/*
 * Consumes every pointer change in the Initial pass, so descendants see each event as already
 * consumed during their later passes.
 */
package unnamed

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object InertPointerHandler : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() = awaitPointerEventScope {
    // The loop has no exit of its own and ends only when the pointer input coroutine is cancelled.
    while (true) awaitPointerEvent(PointerEventPass.Initial)
      .changes.forEach(PointerInputChange::consume)
  }
}
