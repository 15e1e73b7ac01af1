/*
 * Zero-argument callback whose invoke forwards to cancelModelDownload on the given
 * ImageSemanticSearchEngine.
 */
package unnamed

internal class ModelCancelDownloadAction(private val target: ImageSemanticSearchEngine) :
	Function0<Unit> {
	fun invokeTarget() {
		target.cancelModelDownload()
	}

	override fun invoke() {
		invokeTarget()
	}
}
