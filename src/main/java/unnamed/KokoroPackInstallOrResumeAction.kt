/*
 * Resumes the Kokoro pack when invoked as a no-argument function.
 */
package unnamed

internal class KokoroPackInstallOrResumeAction(private val pack: KokoroModelPack) : () -> Unit {
    override fun invoke() {
        pack.resume()
    }
}
