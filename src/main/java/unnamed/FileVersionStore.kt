/*
 * Saves copies of files and brings them back. snapshot copies a file into its per-path directory
 * under a millisecond-timestamp name, then removes the oldest copies. listVersions reads those
 * copies back newest first. restore snapshots the current content and then writes a chosen copy
 * over the file. Both suspend methods run on Dispatchers.IO and turn any thrown error into false.
 */
package unnamed

import android.content.Context
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps timestamped `.bak` copies of files, each file's copies in a directory named after a
 * SHA-256 hash of its path. Snapshots keep at most 15 copies per file.
 */
class FileVersionStore(context: Context) {

    private val versionsDir: File = File(context.filesDir, "versions").apply { mkdirs() }

    private fun versionDirFor(path: String): File = File(versionsDir, hashKey(path))

    fun hasVersions(path: String): Boolean {
        val dir = versionDirFor(path)
        // Returns true only if the directory exists and holds at least one .bak file; a null
        // listing counts as none.
        return dir.isDirectory && dir.listFiles { f -> f.extension == "bak" }?.isNotEmpty() == true
    }

    suspend fun snapshot(path: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val source = File(path)
            if (!source.isFile) return@runCatching false
            val dir = versionDirFor(path).apply { mkdirs() }
            // Two snapshots in the same millisecond get the same name, and overwrite = true lets
            // the second one replace the first.
            val backup = File(dir, "${System.currentTimeMillis()}.bak")
            source.copyTo(backup, overwrite = true)
            pruneOldVersions(dir)
            true
        }.getOrDefault(false)
    }

    fun listVersions(path: String): List<FileVersion> {
        val dir = versionDirFor(path)
        return dir.listFiles { f -> f.extension == "bak" }
            ?.map { backup ->
                val savedAt = backup.nameWithoutExtension.toLongOrNull() ?: backup.lastModified()
                FileVersion(savedAt, backup.length(), backup)
            }
            ?.sortedByDescending { it.timestamp }
            ?: emptyList()
    }

    suspend fun restore(path: String, version: FileVersion): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // Snapshot the current content before overwriting it.
            val content = version.file.readBytes()
            // The version is read first because this snapshot can remove the oldest copies, which
            // may include the one being restored. A failed snapshot does not stop the write.
            snapshot(path)
            File(path).writeBytes(content)
            true
        }.getOrDefault(false)
    }

    private fun pruneOldVersions(dir: File, max: Int = 15) {
        val backups = dir.listFiles { f -> f.extension == "bak" } ?: return
        if (backups.size <= max) return
        // Copies are sorted newest first by numeric name, and names that don't parse count as 0,
        // so they are among the first dropped. For example, 17 copies lose the 2 oldest.
        backups.sortedByDescending { it.name.substringBefore('.').toLongOrNull() ?: 0L }
            .drop(max)
            .forEach { runCatching { it.delete() } }
    }

    private fun hashKey(path: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(path.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, or 64 hex characters, and only the first 40 characters are kept
        // as the directory name.
        return digest.joinToString("") { "%02x".format(it) }.take(40)
    }
}
