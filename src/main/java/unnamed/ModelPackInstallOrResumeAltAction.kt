package unnamed

/**
 * Another callback to installOrResume on a pack manager, with identical forwarding.
 */
internal class ModelPackInstallOrResumeAltAction(private val target: ModelPackManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ModelPackManager::class.java, "installOrResume", "installOrResume()V", 0) {
	fun invokeTarget() {
		target.installOrResume()
	}

	override fun invoke() {
		invokeTarget()
	}
}
