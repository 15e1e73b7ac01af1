package unnamed

/**
 * Zero-argument callback that forwards to refreshGate on the verified pack manager.
 */
internal class VerifiedPackRefreshGateAction(private val target: VerifiedModelPackManager) :
	Function0<Unit>,
	FunctionReferenceAdapter(0, target, VerifiedModelPackManager::class.java, "refreshGate", "refreshGate()V", 0) {
	fun invokeTarget() {
		target.refreshGate()
	}

	override fun invoke() {
		invokeTarget()
	}
}
