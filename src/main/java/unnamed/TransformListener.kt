/*
 * Bridges Transformer callbacks into the suspended runTransformer call. On completion or error it
 * first removes the queued progress poll, then resumes with success or with the ExportException as
 * a failure.
 */
package unnamed

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import android.os.Handler
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class TransformListener(
	private val handler: Handler,
	private val progressPoller: ProgressPoller,
	private val continuation: CancellableContinuation<Result<Unit>>,
) : Transformer.Listener {
	override fun onCompleted(composition: Composition, exportResult: ExportResult) {
		handler.removeCallbacks(progressPoller)
		// The isActive check skips a continuation that a failed start already resumed or that has
		// been cancelled.
		if (continuation.isActive) continuation.resume(Result.success(Unit))
	}

	override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
		handler.removeCallbacks(progressPoller)
		if (continuation.isActive) continuation.resume(Result.failure(exportException))
	}
}
