/*
 * Zero-argument callback whose invoke forwards to pauseDownload on the given ModelPackManager.
 */
package unnamed

internal class ModelPackPauseAltAction(private val target: ModelPackManager) :
	Function0<Unit> {
	fun invokeTarget() {
		target.pauseDownload()
	}

	override fun invoke() {
		invokeTarget()
	}
}
