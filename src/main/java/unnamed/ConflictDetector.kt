package unnamed

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds the sources whose names already exist in the destination folder. */
object ConflictDetector {
    suspend fun findConflicts(sources: List<String>, destination: String): List<FileConflict> =
        withContext(Dispatchers.IO) {
            sources.mapNotNull { path ->
                val source = File(path)
                val existing = File(destination, source.name)
                // Moving or copying an item onto itself is not a conflict.
                if (!existing.exists() || existing.absolutePath == source.absolutePath) return@mapNotNull null
                FileConflict(
                    sourcePath = path,
                    name = source.name,
                    isDirectory = existing.isDirectory,
                    incomingSizeBytes = if (source.isDirectory) -1L else source.length(),
                    incomingModified = source.lastModified(),
                    existingSizeBytes = if (existing.isDirectory) -1L else existing.length(),
                    existingModified = existing.lastModified(),
                )
            }
        }
}
