package unnamed

import android.speech.tts.TextToSpeech

/** Shuts down a TTS engine, ignoring any failure. */
class SpeechShutdownTask(private val owner: DeviceReadAloud, private val speech: TextToSpeech) : Runnable {
    override fun run() {
        runCatching {
            speech.shutdown()
        }
    }
}
