/*
 * Refreshes the Kokoro pack when invoked as a no-argument function.
 */
package unnamed

internal class KokoroPackRefreshGateAction(private val pack: KokoroModelPack) : () -> Unit {
    override fun invoke() {
        pack.refresh()
    }
}
