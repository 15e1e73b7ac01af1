package unnamed

/**
 * Zero-argument callback that forwards to refreshGate on the pack manager.
 */
internal class ModelPackRefreshGateAction(private val target: ModelPackManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ModelPackManager::class.java, "refreshGate", "refreshGate()V", 0) {
	fun invokeTarget() {
		target.refreshGate()
	}

	override fun invoke() {
		invokeTarget()
	}
}
