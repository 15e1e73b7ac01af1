package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Runs one transcription for a picked URI. It resets the screen state, reports per-window progress
 * and stores the transcript or an error. Both outcomes end with progress cleared and transcribing
 * false.
 */
class TranscribeCoroutine(
    private val uri: Uri,
    private val container: AppContainer,
    private val context: Context,
    private val transcribing: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val transcript: MutableState<Transcript?>,
    private val progress: MutableState<String?>,
    private val outputName: MutableState<String?>,
    private val pickedUri: MutableState<Uri?>,
) {
    suspend fun run() {
        // The old error and result are cleared before the run starts, so stale output never shows
        // next to the new progress.
        setTranscribing(transcribing, true)
        setError(errorMessage, null)
        setResult(transcript, null)
        setProgress(progress, "Decoding audio\u2026")
        // The output name is the part of the URI's last path segment after its last '/'. It is
        // null when the URI has no path segment, and saving then falls back to "transcript".
        val lastPathSegment = uri.lastPathSegment
        setOutputName(outputName, lastPathSegment?.substringAfterLast('/'))
        // The picked URI is stored before transcription, so the preview item appears while
        // decoding is still under way.
        setUri(pickedUri, uri)
        val transcriber = container.transcriber()
        // Replaces the "Decoding audio…" text with the window count. For example, window 3 of 10
        // reads "Transcribing window 3 of 10…".
        val onProgress = { step: TranscriptionProgress ->
            setProgress(progress, "Transcribing window " + step.window + " of " + step.windowCount + "\u2026")
        }
        val outcome = transcriber.transcribe(context, uri, onProgress)
        // Success stores the transcript. A failure with no message gets a generic error text.
        outcome.onSuccess { setResult(transcript, it) }
        outcome.exceptionOrNull()?.let { failure ->
            setError(errorMessage, failure.message ?: "That audio couldn't be transcribed.")
        }
        // These resets run after both success and failure, which re-enables the picker and removes
        // the progress item.
        setProgress(progress, null)
        setTranscribing(transcribing, false)
    }
}
