package unnamed

/**
 * Zero-argument callback that forwards to verifyModel on the search engine.
 */
internal class ModelVerifyAction(private val target: ImageSemanticSearchEngine) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ImageSemanticSearchEngine::class.java, "verifyModel", "verifyModel()V", 0) {
	fun invokeTarget() {
		target.verifyModel()
	}

	override fun invoke() {
		invokeTarget()
	}
}
