/*
 * Suspending step that fetches the file's pin labels, stores the tagged name in nameState, then
 * puts the file in pendingState.
 */
package unnamed

class LoadFileListContinuation(
    private val container: AppContainer,
    private val file: FileEntry,
    private val nameState: afc<String>,
    private val pendingState: afc<FileEntry?>,
) {
    suspend operator fun invoke() {
        val labels = container.pinStore.labelsFor(file)
        setTaggedName(nameState, tagFileName(file.name, labels))
        setPendingFile(pendingState, file)
    }
}
