/*
 * Pauses the Kokoro pack when invoked as a no-argument function.
 */
package unnamed

internal class KokoroPackPauseAction(private val pack: KokoroModelPack) : () -> Unit {
    override fun invoke() {
        pack.pause()
    }
}
