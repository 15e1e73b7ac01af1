package unnamed

/**
 * Zero-argument callback whose invoke forwards to installOrResume on the given
 * VerifiedModelPackManager.
 */
internal class VerifiedPackInstallOrResumeAction(private val target: VerifiedModelPackManager) :
	Function0<Unit> {
	fun invokeTarget() {
		target.installOrResume()
	}

	override fun invoke() {
		invokeTarget()
	}
}
