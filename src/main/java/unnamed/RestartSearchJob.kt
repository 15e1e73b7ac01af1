/*
 * Runs one debounced search pass for a given generation. It waits, loads the tag map, and gathers
 * matching files either from the search index or from tagged paths. It publishes them only if no
 * newer search began meanwhile, and comparing its generation with the view model's is the only
 * guard against stale results. TagMatchScanner handles the tag-filtered route on
 * Dispatchers.Default.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class RestartSearchJob(
    private val generation: Long,
    private val viewModel: SearchViewModel,
    private val filters: SearchFilters,
) {
    suspend fun invoke(scope: CoroutineScope) {
            // If viewModel.generation changes during this pause, the check below ends the job
            // before any storage work.
            delay(150)
            if (generation != viewModel.generation) return
            // Take the current time once per query, not per file inside the scan loop.
            val startTime    = System.currentTimeMillis()
        val tagMap = viewModel.loadTagMap()

            // If tag filter is active, build results from tagMap rather than scanning the whole root.
            val results =
                if (filters.tagIds.isEmpty()) {
                    viewModel.storage.filterSearchIndex(viewModel.rootPath, 1000) { file: FileEntry -> matchesFilter(filters, startTime, tagMap, file) }
                } else {
                    withContext(Dispatchers.Default) { TagMatchScanner(tagMap, filters, viewModel, startTime = startTime).invoke(this) }
                }

            // Checked again because the scan can be slow, and a search that started meanwhile owns
            // the results.
            if (generation != viewModel.generation) return
            // results keeps the unfiltered list, while the UI gets it narrowed by the current
            // categories.
            viewModel.results = results
            viewModel._uiState.update {
                it
                    .copy(
                        results       = viewModel.applyFilters(results, it.categories),
                        isSearching   = false,
                    )
            }
        }

    private fun matchesFilter(filters: SearchFilters, startTime: Long, tagMap: Map<String, List<Tag>>, it: FileEntry) = filters.matches(it, startTime, tagMap)

    internal class TagMatchScanner(
    private val tagMap: Map<String, List<Tag>>,
    private val filters: SearchFilters,
    private val viewModel: SearchViewModel,
    private val startTime: Long,
) {
        suspend fun invoke(scope: CoroutineScope): List<FileEntry> {
            // A path qualifies when any of its tags has an id in filters.tagIds.
            val matchedPaths = tagMap.filterValues { tags -> tags.isNotEmpty() && tags.any { it.id in filters.tagIds } }.keys
            // Lookups that throw or return null are dropped rather than failing the whole scan.
            val candidates   = matchedPaths.mapNotNull { path -> runCatching { viewModel.storage.findEntry(path) }.getOrNull() }
            return candidates
                .filter { file -> matchesFilter(filters, startTime, tagMap, file) }
                .sortedByDescending { it.lastModified }
                .take(1_000)
        }

        private fun matchesFilter(filters: SearchFilters, startTime: Long, tagMap: Map<String, List<Tag>>, it: FileEntry) = filters.matches(it, startTime, tagMap)
    }
}
