package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Probe task for the Thumbnail screen: pull the duration of a freshly picked video on Default,
 * store it in [duration].
 */
class ThumbnailPickTask(
    private val context: Context,
    private val uri: Uri,
    private val duration: MutableLongState,
) {
    suspend fun run() {
        // The result is stored back on the caller's context.
        duration.longValue = durationQuery.run()
    }

    /** Reads the duration of [uri] on the default dispatcher. */
    private class ThumbnailDurationQuery(
        private val context: Context,
        private val uri: Uri,
    ) {
        /**
         * The lookup runs off the caller's dispatcher.
         */
        suspend fun run(): Long = withContext(Dispatchers.Default) {
            MediaEditor.durationOf(context, uri)
        }
    }

    /**
     * This is initialised during construction, so it is ready before run can be called even though
     * it is declared below.
     */
    private val durationQuery = ThumbnailDurationQuery(context, uri)
}
