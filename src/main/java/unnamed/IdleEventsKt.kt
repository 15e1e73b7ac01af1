package unnamed

import android.content.Context
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Registers an [IdleReceiver] that launches [idleAction] on each idle event while [block] runs,
 * and unregisters it afterwards.
 */
internal suspend fun <T> Context.observeIdleEvents(
    idleAction: suspend () -> Unit,
    block: suspend () -> T
): T = coroutineScope {
    val receiver = IdleReceiver {
        // Each idle action is launched as a child of this scope, so the function does not return
        // until every launched action has finished.
        launch {
            idleAction()
        }
    }
    registerReceiver(receiver, IdleReceiver.filter)

    try {
        receiver.checkIsIdle(this@observeIdleEvents)
        return@coroutineScope block()
    } finally {
        // This runs in finally so the receiver is unregistered even when block throws or is
        // cancelled.
        unregisterReceiver(receiver)
    }
}
