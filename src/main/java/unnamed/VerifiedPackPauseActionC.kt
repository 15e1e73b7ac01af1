/*
 * Pauses the verified pack manager when invoked as a no-argument function.
 */
package unnamed

internal class VerifiedPackPauseActionC(private val manager: VerifiedModelPackManager) : () -> Unit {
    override fun invoke() {
        manager.pause()
    }
}
