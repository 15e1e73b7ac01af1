/*
 * Pauses the semantic model download when invoked as a no-argument function.
 */
package unnamed

internal class SemanticModelPauseDownloadAction(private val engine: SemanticSearchEngine) : () -> Unit {
    override fun invoke() {
        engine.pauseModelDownload()
    }
}
