/*
 * Zero-argument callback whose invoke forwards to verifyModel on the given
 * ImageSemanticSearchEngine.
 */
package unnamed

internal class ModelVerifyAction(private val target: ImageSemanticSearchEngine) :
	Function0<Unit> {
	fun invokeTarget() {
		target.verifyModel()
	}

	override fun invoke() {
		invokeTarget()
	}
}
