package unnamed

/**
 * Zero-argument callback that forwards to cancelDownload on the pack manager.
 */
internal class ModelPackCancelDownloadAction(private val target: ModelPackManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ModelPackManager::class.java, "cancelDownload", "cancelDownload()V", 0) {
	fun invokeTarget() {
		target.cancelDownload()
	}

	override fun invoke() {
		invokeTarget()
	}
}
