/*
 * No-argument callback asking the held engine to install or resume its model.
 */
package unnamed

private class InstallModelRef(private val engine: SemanticSearchEngine) : () -> Unit {
    override fun invoke() { engine.installOrResumeModel() }
}
