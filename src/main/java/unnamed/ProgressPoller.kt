package unnamed

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

import android.os.Handler

class ProgressPoller(
	private val transformer: ErrorRef<Transformer>,
	private val onProgress: (Int) -> Unit,
	private val handler: Handler,
) : Runnable {
	override fun run() {
		// Each tick uses a fresh holder, and getProgress fills in its value.
		val progressHolder = ProgressHolder()
		val inProgress = transformer.value.getProgress(progressHolder)
		// Keep polling every 400 ms while the reported progress state is non-zero
		if (inProgress != 0) {
			onProgress(progressHolder.progress)
			// Reposts itself. The listener's and cancel handler's removeCallbacks break this
			// chain.
			handler.postDelayed(this, 400L)
		}
	}
}
