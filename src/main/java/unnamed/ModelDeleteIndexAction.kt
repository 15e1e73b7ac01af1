/*
 * Zero-argument callback whose invoke forwards to deleteIndexData on the given
 * ImageSemanticSearchEngine.
 */
package unnamed

internal class ModelDeleteIndexAction(private val target: ImageSemanticSearchEngine) :
	Function0<Unit> {
	fun invokeTarget() {
		target.deleteIndexData()
	}

	override fun invoke() {
		invokeTarget()
	}
}
