/*
 * Turns TextToSpeech progress callbacks into tasks posted to the owner's handler, so that
 * ProgressTask, DoneCheckTask and ErrorHandleTask run there rather than on the callback thread.
 * Each callback parses an utterance id of the form session:position, and it silently drops ids
 * that are null or whose first two colon-separated parts are not integers.
 */
package unnamed

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

class SpeechProgressListener(private val owner: DeviceReadAloud) : UtteranceProgressListener() {
    override fun onDone(utteranceId: String?) {
        val readAloud = owner
        // An id such as "3:12" gives session 3 and position 12, and any further parts are ignored.
        val parts = utteranceId?.split(':') ?: return
        val session = parts.getOrNull(0)?.toIntOrNull() ?: return
        val position = parts.getOrNull(1)?.toIntOrNull() ?: return
        readAloud.handler.post(DoneCheckTask(readAloud, session, position, readAloud))
    }

    override fun onStart(utteranceId: String?) {
        val readAloud = owner
        val parts = utteranceId?.split(':') ?: return
        val session = parts.getOrNull(0)?.toIntOrNull() ?: return
        val position = parts.getOrNull(1)?.toIntOrNull() ?: return
        readAloud.handler.post(ProgressTask(readAloud, session, position, readAloud))
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        // Forwards the old single-argument form as the generic TextToSpeech.ERROR code.
        onError(utteranceId, TextToSpeech.ERROR)
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
        val readAloud = owner
        val parts = utteranceId?.split(':') ?: return
        val session = parts.getOrNull(0)?.toIntOrNull() ?: return
        val position = parts.getOrNull(1)?.toIntOrNull() ?: return
        readAloud.handler.post(ErrorHandleTask(readAloud, session, position, errorCode, readAloud))
    }
}
