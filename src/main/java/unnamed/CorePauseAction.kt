/*
 * Zero-argument callback whose invoke forwards to pause on the given MobileSamModelManager.
 */
package unnamed

internal class CorePauseAction(private val target: MobileSamModelManager) :
	Function0<Unit> {
	fun invokeTarget() {
		target.pause()
	}

	override fun invoke() {
		invokeTarget()
	}
}
