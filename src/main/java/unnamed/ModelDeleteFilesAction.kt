package unnamed

/**
 * Zero-argument callback that forwards to deleteModelFiles on the search engine.
 */
internal class ModelDeleteFilesAction(private val target: ImageSemanticSearchEngine) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ImageSemanticSearchEngine::class.java, "deleteModelFiles", "deleteModelFiles()V", 0) {
	fun invokeTarget() {
		target.deleteModelFiles()
	}

	override fun invoke() {
		invokeTarget()
	}
}
