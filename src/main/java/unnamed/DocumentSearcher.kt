package unnamed

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the start of a document's text for the semantic index: plain-text formats up to 1 MB;
 * other files give an empty snippet, so only their name, type and folders are described.
 */
class DocumentSearcher {
    suspend fun extractSnippet(entry: FileItem, maxLength: Int): String = withContext(Dispatchers.IO) {
        if (entry.isDirectory || entry.sizeBytes !in 1..MAX_BYTES) return@withContext ""
        if (entry.name.substringAfterLast('.', "").lowercase() !in TEXT_EXTENSIONS) return@withContext ""
        runCatching {
            File(entry.path).bufferedReader().use { reader ->
                val buffer = CharArray(maxLength)
                val read = reader.read(buffer)
                if (read <= 0) "" else String(buffer, 0, read)
            }
        }.getOrDefault("")
    }

    private companion object {
        const val MAX_BYTES = 1L shl 20
        val TEXT_EXTENSIONS = setOf("txt", "md", "csv", "json", "xml", "html", "htm", "log", "kt", "java", "py", "js", "yml", "yaml")
    }
}
