/*
 * Wraps an optional dismiss action in a platform back callback and registers or unregisters it at
 * overlay priority; both accept Any? and do nothing unless it is an OnBackInvokedCallback.
 */
package unnamed

import android.view.View
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object BackHandlerUtils {

	private fun invokeIfPresent(action: (() -> Unit)?) {
		action?.invoke()
	}

	fun createBackCallback(onDismissRequest: (() -> Unit)?): OnBackInvokedCallback = OnBackInvokedCallback {
		invokeIfPresent(onDismissRequest)
	}

	fun registerBackCallback(view: View, backCallback: Any?) {
		if (backCallback is OnBackInvokedCallback) {
			// The dispatcher lookup is null when the view is not attached to a window, and then
			// nothing is registered.
			view.findOnBackInvokedDispatcher()?.registerOnBackInvokedCallback(
				OnBackInvokedDispatcher.PRIORITY_OVERLAY,
				backCallback,
			)
		}
	}

	fun unregisterBackCallback(view: View, backCallback: Any?) {
		if (backCallback is OnBackInvokedCallback) {
			view.findOnBackInvokedDispatcher()?.unregisterOnBackInvokedCallback(backCallback)
		}
	}
}
