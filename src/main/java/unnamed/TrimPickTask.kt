package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Probe task for the Trim screen: pull the duration of a freshly picked video on Default and reset
 * the trim range to the full 0..1 fraction.
 */
class TrimPickTask(
    private val context: Context,
    private val uri: Uri,
    private val duration: MutableLongState,
    private val range: MutableState<ClosedFloatingPointRange<Float>>,
) {
    suspend fun run() {
        duration.longValue = durationQuery.run()
        // The range is a fraction of the duration, so a newly picked video starts with its whole
        // length selected.
        range.value = 0f..1f
    }

    /** Reads the duration of [uri] on the default dispatcher. */
    private class TrimDurationQuery(
        private val context: Context,
        private val uri: Uri,
    ) {
        suspend fun run(): Long = withContext(Dispatchers.Default) {
            MediaEditor.durationOf(context, uri)
        }
    }

    /**
     * This is initialised during construction, before run can be called.
     */
    private val durationQuery = TrimDurationQuery(context, uri)
}
