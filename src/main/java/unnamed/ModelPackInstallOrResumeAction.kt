/*
 * Zero-argument callback whose invoke forwards to startDownload on the given ModelPackManager.
 */
package unnamed

internal class ModelPackInstallOrResumeAction(private val target: ModelPackManager) :
	Function0<Unit> {
	fun invokeTarget() {
		target.startDownload()
	}

	override fun invoke() {
		invokeTarget()
	}
}
