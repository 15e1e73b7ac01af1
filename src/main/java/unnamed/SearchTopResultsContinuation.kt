package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Оценивает записи по сходству с queryVector, оставляет оценки не ниже 0.16, сортирует по убыванию,
 * отбрасывает изменённые или пропавшие файлы и возвращает не более limit результатов.
 */
class SearchTopResultsContinuation(
    private val entries: List<IndexEntry>,
    private val limit: Int,
    private val engine: ImageSemanticSearchEngine,
    private val queryVector: FloatArray,
) {
    /**
     * All entries are scored and sorted first; after that, file checks stop once limit matches are
     * found, with cancellation checked before each.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<ImageMatch> =
        entries
            .asSequence()
            .map { entry -> entry to engine.dotProductAccess(queryVector, entry.embedding) }
            .filter { it.second >= 0.16f }
            .sortedWith(FloatScoreComparator())
            .mapNotNull { (entry, score) ->
                scope.ensureActive()
                val file = File(entry.file.path)
                // A file whose timestamp or size differs from the indexed values is skipped, since
                // its embedding no longer matches.
                if (!file.isFile) null
                else if (file.lastModified() != entry.file.lastModified || file.length() != entry.file.sizeBytes) null
                else ImageMatch(file = entry.file, score = score)
            }
            .take(limit)
            .toList()
}
