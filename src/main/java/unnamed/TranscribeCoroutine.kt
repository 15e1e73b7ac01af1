package unnamed

import android.content.Context
import android.net.Uri

@kx4(
    c = "com.example.app.feature.tools.AudioToTextScreenKt\$AudioToTextScreen\$picker\$1\$1\$1",
    f = "AudioToTextScreen.kt",
    l = [130],
    m = "invokeSuspend"
)
/**
 * Runs one transcription for a picked URI. It resets the screen state, reports per-window progress
 * and stores the transcript or an error. Both outcomes end with progress cleared and transcribing
 * false.
 */
@Suppress("UNCHECKED_CAST")
class TranscribeCoroutine(
    private val uri: Uri,
    private val container: AppContainer,
    private val context: Context,
    private val transcribing: afc<Boolean>,
    private val errorMessage: afc<String?>,
    private val transcript: afc<Transcript?>,
    private val progress: afc<String?>,
    private val outputName: afc<String?>,
    private val pickedUri: afc<Uri?>,
    completion: kj4<in TranscribeCoroutine>?,
) : bzi(2, completion as kj4<Any?>?), (um4, kj4<in Unit>) -> Any? {
    var label = 0

    override fun create(value: Any?, completion: kj4<*>): kj4<Unit> {
        return TranscribeCoroutine(
            uri, container, context, transcribing, errorMessage, transcript, progress, outputName, pickedUri,
            completion as kj4<in TranscribeCoroutine>
        ) as kj4<Unit>
    }

    override fun invoke(scope: um4, completion: kj4<in Unit>): Any? {
        return (create(scope, completion) as TranscribeCoroutine).invokeSuspend(Unit)
    }

    override fun invokeSuspend(value: Any?): Any? {
        val suspended = m2a.e()
        val outcome: Any?
        when (label) {
            0 -> {
                y0g.b(value)
                // The old error and result are cleared before the run starts, so stale output
                // never shows next to the new progress.
                setTranscribing(transcribing, true)
                setError(errorMessage, null)
                setResult(transcript, null)
                setProgress(progress, "Decoding audio\u2026")
                // The output name is taken from the URI's last path segment through aui.o1 with
                // '/'. It becomes null when the URI has no path segment, and saving then falls
                // back to "transcript".
                val lastPathSegment = uri.lastPathSegment
                setOutputName(
                    outputName,
                    if (lastPathSegment != null) aui.o1(lastPathSegment, '/', null, 2, null) else null
                )
                // The picked URI is stored before transcription, so the preview item appears while
                // decoding is still under way.
                setUri(pickedUri, uri)
                val transcriber = container.transcriber()
                // Replaces the "Decoding audio…" text with the window count. For example, window 3
                // of 10 reads "Transcribing window 3 of 10…".
                val onProgress = { step: TranscriptionProgress ->
                    setProgress(progress, "Transcribing window " + step.window() + " of " + step.windowCount() + "\u2026")
                }
                label = 1
                outcome = transcriber.transcribe(context, uri, onProgress, this)
                if (outcome === suspended) {
                    return suspended
                }
            }
            1 -> {
                y0g.b(value)
                // On resume the outcome is unwrapped from the v0g passed back in, the same shape
                // transcribe returns when it does not suspend.
                outcome = (value as v0g).i()
            }
            else -> {
                j1h.a("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // Success stores the transcript. A failure with no message gets a generic error text.
        if (v0g.g(outcome)) {
            setResult(transcript, outcome as Transcript)
        }
        val failure = v0g.d(outcome)
        if (failure != null) {
            val message = failure.message
            setError(errorMessage, message ?: "That audio couldn't be transcribed.")
        }
        // These resets run after both success and failure, which re-enables the picker and removes
        // the progress item.
        setProgress(progress, null)
        setTranscribing(transcribing, false)
        return Unit
    }
}
