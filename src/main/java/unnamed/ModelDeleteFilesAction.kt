/*
 * Zero-argument callback whose invoke forwards to deleteModelFiles on the given
 * ImageSemanticSearchEngine.
 */
package unnamed

internal class ModelDeleteFilesAction(private val target: ImageSemanticSearchEngine) :
	Function0<Unit> {
	fun invokeTarget() {
		target.deleteModelFiles()
	}

	override fun invoke() {
		invokeTarget()
	}
}
