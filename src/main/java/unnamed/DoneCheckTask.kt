/*
 * Advances playback once a finished utterance from the current session of a running owner is at or
 * past the last utterance index.
 */
package unnamed

class DoneCheckTask(
    private val owner: DeviceReadAloud,
    private val session: Int,
    private val position: Int,
    private val target: DeviceReadAloud,
) : Runnable {
    override fun run() {
        if (!owner.isShutdown && session == owner.currentSession && position >= target.utterances.lastIndex) target.advance()
    }
}
