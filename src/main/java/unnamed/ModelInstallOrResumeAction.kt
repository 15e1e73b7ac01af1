package unnamed

/**
 * Zero-argument callback that forwards to installOrResumeModel on the search engine.
 */
internal class ModelInstallOrResumeAction(private val target: ImageSemanticSearchEngine) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ImageSemanticSearchEngine::class.java, "installOrResumeModel", "installOrResumeModel()V", 0) {
	fun invokeTarget() {
		target.installOrResumeModel()
	}

	override fun invoke() {
		invokeTarget()
	}
}
