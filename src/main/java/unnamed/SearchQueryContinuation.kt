/*
 * Renames the file's path to query through the session tracker; the view model refreshes only when
 * that succeeds.
 */
package unnamed

class SearchQueryContinuation(
    private val container: AppContainer,
    private val file: FileEntry,
    private val query: String,
    private val viewModel: SearchViewModel,
) {
    suspend operator fun invoke() {
        val result = container.sessionTracker.rename(file.path, query)
        if (result.isSuccess) {
            viewModel.refresh()
        }
    }
}
