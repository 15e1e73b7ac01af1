package unnamed

/**
 * Zero-argument callback that forwards to refreshState on the given manager.
 */
internal class CoreRefreshGateAction(private val target: MobileSamModelManager) :
	Function0<Unit> {
	fun invokeTarget() {
		target.refreshState()
	}

	override fun invoke() {
		invokeTarget()
	}
}
