package unnamed

/**
 * Another callback to cancelDownload on a pack manager, with identical forwarding.
 */
internal class ModelPackCancelDownloadAltAction(private val target: ModelPackManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ModelPackManager::class.java, "cancelDownload", "cancelDownload()V", 0) {
	fun invokeTarget() {
		target.cancelDownload()
	}

	override fun invoke() {
		invokeTarget()
	}
}
