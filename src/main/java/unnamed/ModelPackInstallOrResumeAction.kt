package unnamed

/**
 * Zero-argument callback that forwards to installOrResume on the pack manager.
 */
internal class ModelPackInstallOrResumeAction(private val target: ModelPackManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ModelPackManager::class.java, "installOrResume", "installOrResume()V", 0) {
	fun invokeTarget() {
		target.installOrResume()
	}

	override fun invoke() {
		invokeTarget()
	}
}
