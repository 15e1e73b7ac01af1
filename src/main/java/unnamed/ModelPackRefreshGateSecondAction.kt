/*
 * Zero-argument callback whose invoke forwards to refreshGate on the given ModelPackManager.
 */
package unnamed

internal class ModelPackRefreshGateSecondAction(private val target: ModelPackManager) :
	Function0<Unit> {
	fun invokeTarget() {
		target.refreshGate()
	}

	override fun invoke() {
		invokeTarget()
	}
}
