package unnamed

import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Completes engine initialisation: on success the engine is configured and handed to the
 * continuation, otherwise it is shut down, cleared from the owner and `null` is resumed.
 */
class SpeechInitTask(
    private val speeches: Array<TextToSpeech?>,
    private val index: Int,
    private val owner: DeviceReadAloud,
    private val cont: CancellableContinuation<TextToSpeech?>,
) : Runnable {
    override fun run() {
        val speech = speeches[0]
        if (index == 0 && speech != null && !owner.isShutdown) {
            speech.setAudioAttributes(owner.audioAttributes)
            speech.setOnUtteranceProgressListener(owner.utteranceListener)
            if (cont.isActive) cont.resume(speech)
        } else {
            runCatching { speech?.shutdown() }
            if (owner.engine == speech) owner.engine = null
            if (cont.isActive) cont.resume(null)
        }
    }
}
