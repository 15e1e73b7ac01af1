package unnamed

/**
 * Another callback to pause on a pack manager, with identical forwarding.
 */
internal class ModelPackPauseAltAction(private val target: ModelPackManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ModelPackManager::class.java, "pause", "pause()V", 0) {
	fun invokeTarget() {
		target.pause()
	}

	override fun invoke() {
		invokeTarget()
	}
}
