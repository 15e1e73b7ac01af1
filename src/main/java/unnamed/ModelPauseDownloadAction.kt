/*
 * Zero-argument callback whose invoke forwards to pauseModelDownload on the given
 * ImageSemanticSearchEngine.
 */
package unnamed

internal class ModelPauseDownloadAction(private val target: ImageSemanticSearchEngine) :
	Function0<Unit> {
	fun invokeTarget() {
		target.pauseModelDownload()
	}

	override fun invoke() {
		invokeTarget()
	}
}
