package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Searches inside text files: the indexed files below a root whose extension is a text format and
 * whose size is under [MAX_BYTES] are read and matched, case-insensitively, against the query.
 * Read texts are cached by path and modification time until [clearCache].
 */
class ContentSearchEngine(private val storage: StorageRepository) {
    private val texts = ConcurrentHashMap<String, Pair<Long, String>>()

    suspend fun search(root: String, query: String, limit: Int = 100): List<FileEntry> = withContext(Dispatchers.IO) {
        val needle = query.trim()
        if (needle.isEmpty()) return@withContext emptyList()
        val candidates = storage.filterSearchIndex(root, 5000) { entry ->
            !entry.isDirectory && entry.sizeBytes in 1..MAX_BYTES &&
                entry.name.substringAfterLast('.', "").lowercase() in TEXT_EXTENSIONS
        }
        val hits = ArrayList<FileEntry>()
        for (entry in candidates) {
            ensureActive()
            if (hits.size >= limit) break
            val text = textOf(entry) ?: continue
            if (text.contains(needle, ignoreCase = true)) hits.add(entry)
        }
        hits
    }

    private fun textOf(entry: FileEntry): String? {
        texts[entry.path]?.let { (modified, text) -> if (modified == entry.lastModified) return text }
        val text = runCatching { File(entry.path).readText() }.getOrNull() ?: return null
        texts[entry.path] = entry.lastModified to text
        return text
    }

    fun clearCache() = texts.clear()

    private companion object {
        const val MAX_BYTES = 1L shl 20
        val TEXT_EXTENSIONS = setOf(
            "txt", "md", "csv", "json", "xml", "html", "htm", "log", "ini", "cfg", "conf", "yaml", "yml",
            "kt", "java", "py", "js", "ts", "c", "cpp", "h", "sh", "srt", "tex",
        )
    }
}
