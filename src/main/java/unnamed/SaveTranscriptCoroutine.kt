package unnamed

import android.content.Context
import android.net.Uri

@kx4(
    c = "com.example.app.feature.tools.AudioToTextScreenKt\$AudioToTextScreen\$saveLauncher\$1\$1\$1",
    f = "AudioToTextScreen.kt",
    l = [116],
    m = "invokeSuspend"
)
/**
 * Writes text to the chosen document and then reports the result in a snackbar. It does not touch
 * the screen state holders.
 */
@Suppress("UNCHECKED_CAST")
class SaveTranscriptCoroutine(
    private val snackbar: z6i,
    private val context: Context,
    private val uri: Uri,
    private val text: String,
    completion: kj4<in SaveTranscriptCoroutine>?,
) : bzi(2, completion as kj4<Any?>?), (um4, kj4<in Unit>) -> Any? {
    var label = 0

    override fun create(value: Any?, completion: kj4<*>): kj4<Unit> {
        return SaveTranscriptCoroutine(
            snackbar, context, uri, text, completion as kj4<in SaveTranscriptCoroutine>
        ) as kj4<Unit>
    }

    override fun invoke(scope: um4, completion: kj4<in Unit>): Any? {
        return (create(scope, completion) as SaveTranscriptCoroutine).invokeSuspend(Unit)
    }

    override fun invokeSuspend(value: Any?): Any? {
        val suspended = m2a.e()
        when (label) {
            0 -> {
                y0g.b(value)
                // Any exception while opening or writing the stream becomes false, so the user
                // sees "Couldn't save the transcript" instead of the coroutine failing.
                val saved = runCatching {
                    context.contentResolver.openOutputStream(uri)?.use { stream ->
                        stream.write(text.toByteArray(mj2.b))
                    }
                    true
                }.getOrDefault(false)
                val message = if (saved) "Transcript saved" else "Couldn't save the transcript"
                label = 1
                if (z6i.f(snackbar, message, null, false, null, this, 14, null) === suspended) {
                    return suspended
                }
            }
            1 -> y0g.b(value)
            else -> {
                j1h.a("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        return Unit
    }
}
