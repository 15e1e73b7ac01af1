/*
 * Deletes the semantic search engine's model files when invoked without arguments.
 */
package unnamed

internal class DeleteModelFilesAction(private val engine: SemanticSearchEngine) : () -> Unit {
    override fun invoke() {
        engine.deleteModelFiles()
    }
}
