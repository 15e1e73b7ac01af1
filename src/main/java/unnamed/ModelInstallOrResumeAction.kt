/*
 * Zero-argument callback whose invoke forwards to installOrResumeModel on the given
 * ImageSemanticSearchEngine.
 */
package unnamed

internal class ModelInstallOrResumeAction(private val target: ImageSemanticSearchEngine) :
	Function0<Unit> {
	fun invokeTarget() {
		target.installOrResumeModel()
	}

	override fun invoke() {
		invokeTarget()
	}
}
