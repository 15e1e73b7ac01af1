package unnamed

/**
 * Forwards to verifyModel on SemanticSearchEngine, not ImageSemanticSearchEngine.
 */
internal class ModelVerifyAltAction(private val target: SemanticSearchEngine) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, SemanticSearchEngine::class.java, "verifyModel", "verifyModel()V", 0) {
	fun invokeTarget() {
		target.verifyModel()
	}

	override fun invoke() {
		invokeTarget()
	}
}
