/*
 * Records the started utterance's position and notifies progress on the owner's handler, only for
 * the current session of a running owner.
 */
package unnamed

class ProgressTask(
    private val owner: DeviceReadAloud,
    private val session: Int,
    private val position: Int,
    private val target: DeviceReadAloud,
) : Runnable {
    override fun run() {
        if (!owner.isShutdown && session == owner.currentSession) {
            val utterancePosition = position
            target.position = utterancePosition
            target.notifyProgress(utterancePosition)
            // Persists at positions 0, 10, 20 and so on, so position 7 only notifies.
            if (utterancePosition % 10 == 0) target.persist()
        }
    }
}
