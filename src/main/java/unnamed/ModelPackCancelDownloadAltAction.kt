/*
 * Zero-argument callback whose invoke forwards to cancel on the given ModelPackManager.
 */
package unnamed

internal class ModelPackCancelDownloadAltAction(private val target: ModelPackManager) :
	Function0<Unit> {
	fun invokeTarget() {
		target.cancel()
	}

	override fun invoke() {
		invokeTarget()
	}
}
