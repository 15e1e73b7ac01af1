package unnamed

/**
 * Zero-argument callback that forwards to pause on the given manager.
 */
internal class CorePauseAction(private val target: MobileSamModelManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, MobileSamModelManager::class.java, "pause", "pause()V", 0) {
	fun invokeTarget() {
		target.pause()
	}

	override fun invoke() {
		invokeTarget()
	}
}
