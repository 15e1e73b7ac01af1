/*
 * Reads the current speed factor when called and writes MediaEditor's percent progress into
 * Compose state.
 */
package unnamed

import android.net.Uri
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.MutableState

internal suspend fun SpeedExporter(context: android.content.Context, input: Uri, outputFile: String, speed: FloatState, busyProgress: MutableState<Int?>): Result<Unit> {
    return MediaEditor.changeSpeed(context, input, outputFile, speed.floatValue) { percent ->
        busyProgress.value = percent
    }
}
