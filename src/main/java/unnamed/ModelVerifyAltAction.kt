/*
 * Zero-argument callback whose invoke forwards to verifyModel on the given SemanticSearchEngine.
 */
package unnamed

internal class ModelVerifyAltAction(private val target: SemanticSearchEngine) :
	Function0<Unit> {
	fun invokeTarget() {
		target.verifyModel()
	}

	override fun invoke() {
		invokeTarget()
	}
}
