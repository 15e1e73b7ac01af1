/*
 * Handles an utterance error on the owner's handler, but only for the current session while the
 * owner is not shut down. Missing voice data resets the queue and sets NO_LANGUAGE; every other
 * code advances only when the failed utterance is at or past the last index.
 */
package unnamed

class ErrorHandleTask(
    private val owner: DeviceReadAloud,
    private val session: Int,
    private val position: Int,
    private val errorCode: Int,
    private val target: DeviceReadAloud,
) : Runnable {
    override fun run() {
        if (!owner.isShutdown && session == owner.currentSession) {
            val utterancePosition: Int = position
            val code: Int = errorCode
            // -9: voice data for the language is not installed yet
            if (code != -9) {
                if (code != -4 && code != -3) {
                    if (utterancePosition >= target.utterances.lastIndex) target.advance()
                } else if (utterancePosition >= target.utterances.lastIndex) {
                    target.advance()
                }
            } else {
                target.resetQueue()
                val readAloud = target
                // Writes the locale back to itself so that its setter runs again.
                readAloud.locale = readAloud.locale
                target.state = DeviceReadAloud.State.NO_LANGUAGE
            }
        }
    }
}
