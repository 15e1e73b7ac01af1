package unnamed

import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlin.coroutines.resume

/**
 * Runs a single Transformer job to completion, suspending until it finishes (or fails). Polls transformer
 * progress on the main thread and reports it via [onProgress]. The caller provides [configure] to set up the
 * builder; we create the output's parent directory, wire a Transformer callback that bridges into the
 * continuation, and stop polling/cancel on coroutine cancellation.
 */
suspend fun CoroutineScope.runTransformer(
	path: String,
	context: Context,
	configure: Transformer.Builder.() -> Unit,
	composition: Composition?,
	source: EditedMediaItem?,
	onProgress: (Int) -> Unit,
): Result<Unit> {
	// Parent directories are created first so that the output path can be written.
	File(path).parentFile?.mkdirs()
	return suspendCancellableCoroutine { continuation ->
		val mainHandler = Handler(Looper.getMainLooper())
		val builder = Transformer.Builder(context).apply(configure)
		val transformerRef = ErrorRef<Transformer>()
		val poller = ProgressPoller(transformerRef, onProgress, mainHandler)
		builder.addListener(TransformListener(mainHandler, poller, continuation))
		val transformer = builder.build()
		// The reference is set before transform starts, so the poller and cancel handler see this
		// instance.
		transformerRef.value = transformer
		try {
			// When composition is null, source is required. A null source throws and is caught
			// below as a failure result.
			if (composition != null) transformer.start(composition, path)
			else transformer.start(source!!, path)
			// The first poll is posted only after transform returns without throwing.
			mainHandler.post(poller)
		} catch (t: Throwable) {
			mainHandler.removeCallbacks(poller)
			if (continuation.isActive) continuation.resume(Result.failure(t))
		}
		// Cancellation stops polling and cancels the transformer through the shared reference.
		continuation.invokeOnCancellation(CancelHandler(mainHandler, poller, this, transformerRef))
	}
}
