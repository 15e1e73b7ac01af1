package unnamed

/**
 * Another callback to refreshGate on a pack manager, with identical forwarding.
 */
internal class ModelPackRefreshGateAltAction(private val target: ModelPackManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, ModelPackManager::class.java, "refreshGate", "refreshGate()V", 0) {
	fun invokeTarget() {
		target.refreshGate()
	}

	override fun invoke() {
		invokeTarget()
	}
}
