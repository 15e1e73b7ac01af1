package unnamed

/**
 * Zero-argument callback that forwards to cancelDownload on the given manager.
 */
internal class CoreCancelDownloadAction(private val target: MobileSamModelManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, MobileSamModelManager::class.java, "cancelDownload", "cancelDownload()V", 0) {
	fun invokeTarget() {
		target.cancelDownload()
	}

	override fun invoke() {
		invokeTarget()
	}
}
