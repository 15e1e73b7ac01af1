/*
 * Cancels the verified pack's download when invoked as a no-argument function.
 */
package unnamed

internal class VerifiedPackCancelDownloadActionC(private val manager: VerifiedModelPackManager) : () -> Unit {
    override fun invoke() {
        manager.cancelDownload()
    }
}
