package unnamed

/**
 * Zero-argument callback whose invoke forwards to refresh on the given VerifiedModelPackManager.
 */
internal class VerifiedPackRefreshGateAction(private val target: VerifiedModelPackManager) :
	Function0<Unit> {
	fun invokeTarget() {
		target.refresh()
	}

	override fun invoke() {
		invokeTarget()
	}
}
