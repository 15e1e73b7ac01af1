/*
 * No-argument callback that pauses the held engine's model download.
 */
package unnamed

private class PauseModelRef(private val engine: SemanticSearchEngine) : () -> Unit {
    override fun invoke() { engine.pauseModelDownload() }
}
