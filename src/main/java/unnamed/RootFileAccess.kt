/*
 * Implements DirectoryLister on top of SuShell. Every read of `isAvailable`, `isConnected` or
 * `canAccess` calls `SuShell.checkRoot` again. Listing and stat output lines are parsed into
 * FileEntry objects, and a file is opened by copying it as root into a per-path cache folder.
 */
package unnamed

import android.content.Context
import java.io.File

/**
 * Reads folders the app can't list itself through the root shell (SuShell): listings and stats
 * from `stat -c '%F|%s|%Y|%n'` lines, and private copies of files in the app's cache.
 */
class RootFileAccess(context: Context) : DirectoryLister {
    private val cacheDir = File(context.applicationContext.cacheDir, "root-open")

    override val isAvailable: Boolean get() = SuShell.checkRoot()
    override val isConnected: Boolean get() = isAvailable

    override fun canAccess(path: String): Boolean = path.startsWith("/") && isAvailable

    override fun openLocalFile(entry: FileEntry): File? {
        if (entry.isDirectory) return null
        // The folder is named by the hex of the path's `hashCode`, and the copy keeps the file's
        // own name inside it.
        val dir = File(cacheDir, Integer.toHexString(entry.path.hashCode())).apply { mkdirs() }
        val out = File(dir, entry.name.ifBlank { "file" })
        // Returns null when the root copy reports failure or the copied file doesn't exist
        // afterwards.
        return out.takeIf { SuShell.copyAsRoot(entry.path, it.absolutePath) && it.exists() }
    }

    override fun stat(path: String): FileEntry? = SuShell.statPath(path)?.let(::parseLine)

    override fun listDirectory(path: String): FolderListing? {
        val lines = SuShell.listFolder(path) ?: return null
        // Lines that don't parse are skipped. Folders sort first, then entries sort by lowercase
        // name.
        val entries = lines.mapNotNull(::parseLine)
            .sortedWith(compareByDescending<FileEntry> { it.isDirectory }.thenBy { it.name.lowercase() })
        return FolderListing(entries, isExact = true, elevated = true)
    }

    fun describe(): String = "Root\n" + SuShell.describeState()

    /** One `TYPE|size|mtime|path` line; the path may itself contain '|'. */
    private fun parseLine(line: String): FileEntry? {
        // Splitting with a limit of 4 keeps every '|' after the third in the path. Example:
        // "regular file|2048|12|/data/a|b.txt" gives the path "/data/a|b.txt".
        val parts = line.split('|', limit = 4)
        if (parts.size != 4) return null
        val path = parts[3].trimEnd('/')
        // Any type text containing "directory" counts as a folder.
        val isDir = parts[0].contains("directory")
        val name = path.substringAfterLast('/')
        // Folders and unparseable sizes get -1. The mtime is in seconds and is multiplied by 1000
        // to get milliseconds, with 0 when unparseable. A top-level path such as "/sdcard" gets a
        // null `parentPath`.
        return FileEntry(
            id = path,
            name = name,
            path = path,
            parentPath = path.substringBeforeLast('/', "").ifEmpty { null },
            isDirectory = isDir,
            sizeBytes = if (isDir) -1L else parts[1].toLongOrNull() ?: -1L,
            lastModified = (parts[2].toLongOrNull() ?: 0L) * 1000L,
            mimeType = if (isDir) null else CategoryMatcher.mimeOf(name),
            category = CategoryMatcher.categoryOf(name, isDir),
            isHidden = name.startsWith("."),
        )
    }
}
