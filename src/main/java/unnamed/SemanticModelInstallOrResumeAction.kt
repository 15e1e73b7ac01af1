/*
 * Installs or resumes the semantic model when invoked without arguments.
 */
package unnamed

internal class SemanticModelInstallOrResumeAction(private val engine: SemanticSearchEngine) : () -> Unit {
    override fun invoke() {
        engine.installOrResumeModel()
    }
}
