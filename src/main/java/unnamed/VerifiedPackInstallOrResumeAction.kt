package unnamed

/**
 * Zero-argument callback that forwards to installOrResume on the verified pack manager.
 */
internal class VerifiedPackInstallOrResumeAction(private val target: VerifiedModelPackManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, VerifiedModelPackManager::class.java, "installOrResume", "installOrResume()V", 0) {
	fun invokeTarget() {
		target.installOrResume()
	}

	override fun invoke() {
		invokeTarget()
	}
}
