/*
 * Reads a track's length on the IO dispatcher and puts it into Compose state, with the trim range
 * kept as fractions of that length.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the picked file's duration and resets the selected range to the whole track.
internal class AudioTrimPickTask(
    private val context: Context,
    private val uri: Uri,
    private val durationMs: MutableLongState,
    private val range: MutableState<ClosedFloatingPointRange<Float>>,
) {
    private class DurationLoadTask(private val context: Context, private val uri: Uri) {
        suspend fun run(): Long = withContext(Dispatchers.IO) { readDurationMs(context, uri) }
    }

    suspend fun run() {
        val durMs = DurationLoadTask(context, uri).run()
        durationMs.longValue = durMs
        // Because the range is a fraction of the duration, 0f..1f covers every millisecond from 0
        // to durMs.
        range.value = 0f..1f
    }
}
