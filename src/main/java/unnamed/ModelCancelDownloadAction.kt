package unnamed

/**
 * Zero-argument callback that forwards to cancelModelDownload on the search engine.
 */
internal class ModelCancelDownloadAction(private val target: ImageSemanticSearchEngine) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ImageSemanticSearchEngine::class.java, "cancelModelDownload", "cancelModelDownload()V", 0) {
	fun invokeTarget() {
		target.cancelModelDownload()
	}

	override fun invoke() {
		invokeTarget()
	}
}
