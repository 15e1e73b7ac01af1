package unnamed

/**
 * Zero-argument callback that forwards to pause on the pack manager.
 */
internal class ModelPackPauseAction(private val target: ModelPackManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ModelPackManager::class.java, "pause", "pause()V", 0) {
	fun invokeTarget() {
		target.pause()
	}

	override fun invoke() {
		invokeTarget()
	}
}
