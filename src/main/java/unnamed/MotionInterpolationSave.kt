/*
 * Exports a motion-interpolated video into a chosen document by way of a temporary file, passing
 * each frame's index, data and label to the caller's callbacks. All UI state lives behind those
 * callbacks. Busy is set first, and busy and progress are reset on every exit, including
 * cancellation, which is rethrown.
 */
package unnamed

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException

/**
 * Exports a motion-interpolated copy of [sourceVideo] into [documentUri].
 *
 * Progress, the current frame and status text are reported while the export runs.
 * On cancellation a status message is shown; busy state and progress are always reset.
 */
internal suspend fun interpolateToSelectedDocument(
    context: Context,
    documentUri: Uri,
    sourceVideo: Uri,
    settings: ExportSettings,
    onBusyChanged: (Boolean) -> Unit,
    onProgressChanged: (Int) -> Unit,
    onCurrentFrameChanged: (FrameProgress?) -> Unit,
    onStatusChanged: (String?) -> Unit,
    onErrorChanged: (String?) -> Unit,
    onComplete: (String) -> Unit,
) {
    // Clear the last run's frame preview and error before starting, so stale values don't show
    // while this export runs.
    onBusyChanged(true)
    onProgressChanged(0)
    onCurrentFrameChanged(null)
    onErrorChanged(null)
    // Set through map inside the export lambda and read after fold to build the summary of frame
    // count, fps, size and audio.
    var preparedOutput: MotionVideoResult? = null
    try {
        val result = exportViaTempFile(
            context = context,
            output = documentUri,
            tempName = "motion-${System.nanoTime()}.mp4",
        ) { preparedOutputFile ->
            MotionVideoInterpolator.export(
                context = context,
                sourceUri = sourceVideo,
                outputPath = preparedOutputFile,
                settings = settings,
            ) { frame ->
                onProgressChanged(frame.index)
                // Progress is reported as the frame index, not a percentage, along with the frame
                // and its label.
                onCurrentFrameChanged(frame)
                onStatusChanged(frame.label)
            }.map { preparedOutput = it }
        }
        result.fold(
            onSuccess = {
                val output = preparedOutput
                val summary = if (output == null) {
                    "Motion video saved."
                } else {
                    "Saved ${output.outputFrameCount} generated frames at ${output.fps} fps · " +
                        "${output.width}×${output.height}${if (output.containsAudio) " · AAC preserved" else " · silent output"}"
                }
                onStatusChanged(summary)
                onComplete("Motion-compensated video saved")
            },
            onFailure = { failure ->
                onErrorChanged(failure.message ?: "Motion interpolation failed.")
                onStatusChanged("No output was activated. You can adjust the clip or settings and retry.")
            },
        )
    } catch (e: CancellationException) {
        onStatusChanged("Export cancelled. Partial temporary output was removed.")
        // Rethrown so cancellation still reaches the calling coroutine instead of ending as a
        // normal return.
        throw e
    } finally {
        // Runs after success, failure and cancellation alike.
        onBusyChanged(false)
        onProgressChanged(0)
    }
}
