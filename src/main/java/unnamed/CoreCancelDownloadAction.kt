/*
 * Zero-argument callback whose invoke forwards to cancelDownload on the given
 * MobileSamModelManager.
 */
package unnamed

internal class CoreCancelDownloadAction(private val target: MobileSamModelManager) :
	Function0<Unit> {
	fun invokeTarget() {
		target.cancelDownload()
	}

	override fun invoke() {
		invokeTarget()
	}
}
