/*
 * Ranks index records against a query vector by dot product and returns up to limit matches whose
 * files are unchanged on disk.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun searchTopResults(
    scope: CoroutineScope,
    engine: SemanticSearchEngine,
    entries: List<IndexRecord>,
    limit: Int,
    queryVector: FloatArray
): List<TextMatch> {
    return entries.asSequence()
        .map { entry ->
            entry to engine.dotProductEntry(queryVector, entry.embedding)
        }
        // Drop weak matches below the similarity threshold.
        .filter { it.second >= 0.18f }
        .sortedWith(SimilarityDescendingComparator())
        .mapNotNull { pair ->
            val entry: IndexRecord = pair.first
            val score: Float = pair.second
            scope.coroutineContext.ensureActive()
            val file = File(entry.path)
            // Skip files that changed since they were indexed.
            val matches = file.isFile && file.lastModified() == entry.lastModifiedMillis && file.length() == entry.sizeBytes
            // Stale files give null and are dropped before take, so they don't use up the limit.
            // For example, with limit 2 and scores 0.9, 0.5 and 0.1, the 0.1 record fails the
            // threshold; if the 0.9 file changed, only the 0.5 match is returned.
            if (matches) TextMatch(engine.toFileEntry(file), score) else null
        }
        .take(limit)
        .toList()
}
