package unnamed

import java.io.File
import java.io.RandomAccessFile
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Overwrites files with random bytes in a number of passes, then renames and deletes them, so
 * their former contents can't be read back from the storage. Folders are shredded file by file.
 */
object FileShredder {

    /** Paths that were overwritten and deleted, and paths that could not be. */
    data class Outcome(val shredded: List<String>, val failed: List<String>)

    private const val BUFFER_SIZE = 64 * 1024

    /**
     * Shreds [paths] with [passes] overwrite passes each. [onProgress] receives the bytes written
     * so far and the bytes to write in all (every file's size times the passes).
     */
    suspend fun shred(
        paths: List<String>,
        passes: Int,
        onProgress: (Long, Long) -> Unit,
    ): Outcome = withContext(Dispatchers.IO) {
        val passCount = passes.coerceAtLeast(1)
        val roots = paths.map(::File)
        val total = roots.sumOf { root ->
            root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        } * passCount
        val random = SecureRandom()
        val buffer = ByteArray(BUFFER_SIZE)
        var written = 0L
        val shredded = ArrayList<String>()
        val failed = ArrayList<String>()
        onProgress(0L, total)
        for (root in roots) {
            val ok = runCatching {
                require(root.exists()) { "missing" }
                // Children first, so every folder is empty by the time it is deleted.
                for (file in root.walkBottomUp()) {
                    coroutineContext.ensureActive()
                    if (file.isFile) {
                        val length = file.length()
                        RandomAccessFile(file, "rws").use { raf ->
                            repeat(passCount) {
                                raf.seek(0L)
                                var done = 0L
                                while (done < length) {
                                    val count = minOf(BUFFER_SIZE.toLong(), length - done).toInt()
                                    random.nextBytes(buffer)
                                    raf.write(buffer, 0, count)
                                    done += count
                                    written += count
                                    onProgress(written, total)
                                }
                                raf.fd.sync()
                            }
                            raf.setLength(0L)
                        }
                    }
                    // A random name hides the original one from the directory entry left behind.
                    val renamed = File(file.parentFile, "%016x".format(random.nextLong()))
                    val target = if (file.renameTo(renamed)) renamed else file
                    check(target.delete()) { "couldn't delete" }
                }
            }.isSuccess
            if (ok) shredded += root.absolutePath else failed += root.absolutePath
        }
        Outcome(shredded, failed)
    }
}
