/*
 * Runs when the transform coroutine is cancelled: it drops any queued progress poll from the
 * handler, then cancels the transformer, ignoring any error that cancel throws.
 */
package unnamed

import androidx.media3.transformer.Transformer

import android.os.Handler
import kotlinx.coroutines.CoroutineScope

class CancelHandler(
	private val handler: Handler,
	private val progressPoller: ProgressPoller,
	private val scope: CoroutineScope,
	private val transformer: ErrorRef<Transformer>,
) : (Throwable?) -> Unit {
	override fun invoke(cause: Throwable?) {
		handler.removeCallbacks(progressPoller)
		runCatching { transformer.value.cancel() }
	}
}
