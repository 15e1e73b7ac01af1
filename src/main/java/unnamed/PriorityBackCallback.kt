/*
 * Ties a back callback to the given dispatcher at OnBackInvokedDispatcher.PRIORITY_OVERLAY.
 */
package unnamed

import android.window.OnBackInvokedDispatcher

class PriorityBackCallback(
    dispatcher: OnBackInvokedDispatcher,
) : DispatcherBackCallback(
    dispatcher,
    OnBackInvokedDispatcher.PRIORITY_OVERLAY,
)
