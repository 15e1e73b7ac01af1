/*
 * Cancels the Kokoro pack's download when invoked as a no-argument function.
 */
package unnamed

internal class KokoroPackCancelDownloadAction(private val pack: KokoroModelPack) : () -> Unit {
    override fun invoke() {
        pack.cancel()
    }
}
