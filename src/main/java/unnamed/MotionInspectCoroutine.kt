/*
 * Inspects a video's timing and reports the outcome through Compose state. On success it stores
 * the inspected video and a ready message; on failure it sets an error and asks for another video.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

class MotionInspectCoroutine(
    private val context: Context,
    private val uri: Uri,
    private val infoState: MutableState<InspectedVideo?>,
    private val statusText: MutableState<String>,
    private val errorText: MutableState<String>,
    private val running: MutableState<Boolean>,
) {
    suspend fun run()
    {
        try {
            MotionVideoInterpolator.inspect(context, uri).fold(
                onSuccess = {
                    infoState.value = it
                    statusText.value = "Ready to generate real in-between frames."
                },
                onFailure = {
                    errorText.value = it.message ?: "This video's timing could not be inspected."
                    statusText.value = "Choose another video to continue."
                },
            )
        } finally {
            // Clearing running in finally also covers an exception from inspect or a cancelled
            // coroutine, not just a failed Result.
            setFlagValue(running, false)
        }
    }
}
