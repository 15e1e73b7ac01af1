package unnamed

import android.content.Context
import android.media.MediaScannerConnection
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Syncs file changes with Android's [MediaStore] index.
 *
 * Rescans existing files and forgets rows for paths that no longer exist.
 */
class MediaStoreSync(context: Context) {

    private val appContext = context.applicationContext

    /** Asks [MediaScannerConnection] to (re)index a file path. */
    fun scanFile(path: String) = scanFiles(listOf(path))

    /**
     * Missing paths are skipped, and scanner errors are swallowed.
     */
    fun scanFiles(paths: Collection<String>) {
        val existing = paths.filter { File(it).exists() }
        if (existing.isEmpty()) return
        runCatching {
            MediaScannerConnection.scanFile(appContext, existing.toTypedArray(), null, null)
        }
    }

    /**
     * Removes stale [MediaStore.Files] rows for paths that no longer exist on
     * disk. Also forgets a directory's subtree.
     */
    suspend fun forgetFiles(paths: Collection<String>): Int = withContext(Dispatchers.IO) {
        // Only paths absent on disk are forgotten. The return value counts deleted rows.
        if (paths.isEmpty()) return@withContext 0
        val toForget = paths.filter { !File(it).exists() }
        if (toForget.isEmpty()) return@withContext 0

        val resolver = appContext.contentResolver
        val collection = MediaStore.Files.getContentUri("external")
        var removed = 0

        toForget.forEach { path ->
            val directPrefix = "${path.trimEnd('/').sqlLikeEscape()}/%"
            // A failed delete counts as zero and does not stop the other paths.
            removed += runCatching {
                resolver.delete(
                    collection,
                    "${MediaStore.MediaColumns.DATA} = ? OR " +
                        "${MediaStore.MediaColumns.DATA} LIKE ? ESCAPE '\\'",
                    arrayOf(path, directPrefix),
                )
            }.getOrDefault(0)
        }
        removed
    }

    private fun String.sqlLikeEscape(): String =
        replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
}
