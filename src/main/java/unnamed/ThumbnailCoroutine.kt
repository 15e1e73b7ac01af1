package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Grabs the frame nearest [timeMs] (milliseconds) from the clip at [uri] and writes it as a JPEG to [outputUri].
 * Uses MediaMetadataRetriever; prefers the closest frame, falling back to the nearest sync frame.
 * Returns success/failure. The retriever is always released; errors while releasing it are ignored.
 */
suspend fun thumbnail(context: Context, uri: Uri, timeMs: Long, outputUri: Uri): Result<Unit> = runCatching {
	val retriever = MediaMetadataRetriever()
	val frame = try {
		retriever.setDataSource(context, uri)
		// The retriever takes microseconds, so 1500 ms becomes 1,500,000 µs.
		val timeUs = timeMs * 1000L
		retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
			?: retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
			?: error("Couldn't read a frame at that time.")
	} finally {
		// Release errors are swallowed, so they can't replace the extracted frame or the original
		// error.
		runCatching { retriever.release() }
	}
	// A null stream from the resolver becomes a failure. JPEG quality is 92 out of 100.
	context.contentResolver.openOutputStream(outputUri)?.use { out ->
		frame.compress(Bitmap.CompressFormat.JPEG, 92, out)
	} ?: error("Can't write the output file.")
	frame.recycle()
}
