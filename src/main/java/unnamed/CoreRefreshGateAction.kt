package unnamed

/**
 * Zero-argument callback that forwards to refreshGate on the given manager.
 */
internal class CoreRefreshGateAction(private val target: MobileSamModelManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, MobileSamModelManager::class.java, "refreshGate", "refreshGate()V", 0) {
	fun invokeTarget() {
		target.refreshGate()
	}

	override fun invoke() {
		invokeTarget()
	}
}
