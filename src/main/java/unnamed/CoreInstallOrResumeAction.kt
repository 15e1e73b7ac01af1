/*
 * Zero-argument callback whose invoke forwards to installOrResume on the given
 * MobileSamModelManager.
 */
package unnamed

internal class CoreInstallOrResumeAction(private val target: MobileSamModelManager) :
	Function0<Unit> {
	fun invokeTarget() {
		target.installOrResume()
	}

	override fun invoke() {
		invokeTarget()
	}
}
