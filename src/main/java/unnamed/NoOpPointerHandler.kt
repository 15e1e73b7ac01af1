package unnamed

import androidx.compose.ui.input.pointer.PointerInputEventHandler

object NoOpPointerHandler : PointerInputEventHandler {
    override suspend fun invoke(scope: doe) {

    }
}
