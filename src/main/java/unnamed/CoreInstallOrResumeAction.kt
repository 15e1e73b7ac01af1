package unnamed

/**
 * Zero-argument callback that forwards to installOrResume on the given manager.
 */
internal class CoreInstallOrResumeAction(private val target: MobileSamModelManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, MobileSamModelManager::class.java, "installOrResume", "installOrResume()V", 0) {
	fun invokeTarget() {
		target.installOrResume()
	}

	override fun invoke() {
		invokeTarget()
	}
}
