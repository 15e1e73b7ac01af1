/*
 * Walks a directory tree on the IO dispatcher and collects entries that look removable: zero-byte
 * files, files with temporary or system-generated names, APKs whose package is already installed
 * at the same or a newer version, and folders that contain only empty folders. scan starts the
 * recursive walk. The walk shares one item counter across all levels, which it uses to report
 * progress and to stop after a fixed item budget. It appends findings to a single list that scan
 * sorts at the end. Hidden entries at any level and the top-level Android folder are never
 * descended into, and they count as content.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class JunkFinder(private val context: Context) {

    /**
     * Reads the package name and version from the APK file, then looks up the installed package
     * with that name. It returns true only if the installed version code is equal or higher, e.g.
     * installed 42 against archive 41 gives true. An unparsable archive, a package that is not
     * installed, or any other failure yields false.
     */
    fun isInstalledAtLeastVersion(pm: PackageManager, apk: File): Boolean {
        return try {
            @Suppress("DEPRECATION")
            val archive = if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.PackageInfoFlags.of(0))
            } else {
                pm.getPackageArchiveInfo(apk.absolutePath, 0)
            } ?: return false
            val pkg = archive.packageName
            @Suppress("DEPRECATION")
            val installed = if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                pm.getPackageInfo(pkg, 0)
            }
            PackageInfoCompat.getLongVersionCode(installed) >=
                    PackageInfoCompat.getLongVersionCode(archive)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Expects an already lowercased name, as walk passes it. It matches the temporary suffixes,
     * names starting with ~$, and the exact names thumbs.db and desktop.ini.
     */
    fun isJunkFileName(lowerName: String): Boolean {
        for (suffix in TEMP_SUFFIXES) {
            if (lowerName.endsWith(suffix)) return true
        }
        return lowerName.startsWith("~$") ||
                lowerName == "thumbs.db" ||
                lowerName == "desktop.ini"
    }

    suspend fun scan(root: String, onProgress: (Int) -> Unit): List<JunkFile> =
        withContext(Dispatchers.IO) {
            val deepClasses = mutableListOf<JunkFile>()
            val rootDir = File(root)
            // A single-element array so that every recursive walk call increments the same
            // visited-item count.
            val limit = intArrayOf(0)
            val pm = context.packageManager

            // When the root itself holds only empty folders, walk returns before reporting them,
            // so the root's visible direct subfolders, minus the listed system names, are reported
            // here instead.
            if (rootDir.isDirectory && walk(limit, onProgress, deepClasses, pm, rootDir, 0)) {
                rootDir.listFiles()
                    ?.filter { it.isDirectory && !it.name.startsWith(".") }
                    ?.filterNot { it.name.lowercase() in SYSTEM_FOLDERS }
                    ?.forEach { deepClasses += JunkFile(it.absolutePath, it.name, JunkFileType.EMPTY_FOLDER, 0) }
            }
            // Orders by kind in enum order, then larger sizes first, then case-insensitive name;
            // e.g. two TEMP_FILE entries of 10 and 5 bytes come out with the 10-byte one first.
            deepClasses.sortedWith(compareBy({ it.kind.ordinal }, { -it.size }, { it.name.lowercase() }))
        }

    // Returns true when dir holds nothing but empty folders; such a folder is
    // then reported by its parent instead of reporting each of its children.
    private suspend fun walk(
        calls:    IntArray,
        progress: (Int) -> Unit,
        deepClas: MutableList<JunkFile>,
        pm:       PackageManager,
        dir:      File,
        depth:    Int
    ): Boolean {
        currentCoroutineContext().ensureActive()
        // An unreadable directory counts as non-empty, so it is never reported as an empty folder.
        val children = dir.listFiles() ?: return false
        var isEmpty = true
        val emptyDirs = mutableListOf<File>()

        for (child in children) {
            // Every entry, hidden or not, counts toward the shared budget; progress fires at 500,
            // 1000 and so on.
            calls[0]++
            if (calls[0] % 500 == 0) progress(calls[0])
            // Past the budget this level returns false, so its parent treats it as non-empty;
            // later siblings hit the same check on their first entry.
            if (calls[0] > MAX_SCAN_ITEMS) return false
            val name = child.name
            if (name.startsWith(".")) {
                isEmpty = false
                continue
            }

            if (child.isDirectory) {
                // The top-level Android folder is not opened and counts as content.
                if (depth == 0 && name.equals("Android", ignoreCase = true)) {
                    isEmpty = false
                } else if (depth < MAX_DEPTH && walk(calls, progress, deepClas, pm, child, depth + 1)) {
                    emptyDirs += child
                } else {
                    isEmpty = false
                }
                continue
            }

            val ln = name.lowercase()
            val size = child.length()
            when {
                // The zero-byte check comes first, so an empty .tmp or .apk file is reported as
                // EMPTY_FILE with size 0.
                size == 0L -> deepClas += JunkFile(child.absolutePath, name, JunkFileType.EMPTY_FILE, 0)
                isJunkFileName(ln) -> deepClas += JunkFile(child.absolutePath, name, JunkFileType.TEMP_FILE, size)
                ln.endsWith(".apk") && isInstalledAtLeastVersion(pm, child) ->
                    deepClas += JunkFile(child.absolutePath, name, JunkFileType.INSTALLED_APK, size)
            }
            // Any visible file, junk or not, makes the folder non-empty.
            isEmpty = false
        }
        // Empty child folders are left for the parent to report as part of this folder.
        if (isEmpty) return true

        for (dir in emptyDirs) {
            // Standard media folders directly under the root are kept even when empty.
            val isSystemFolder = depth == 0 && dir.name.lowercase() in SYSTEM_FOLDERS
            if (!isSystemFolder) {
                deepClas += JunkFile(dir.absolutePath, dir.name, JunkFileType.EMPTY_FOLDER, 0)
            }
        }
        return false
    }

    companion object {
        private val TEMP_SUFFIXES = listOf(".tmp", ".temp", ".part", ".partial", ".crdownload", ".download")

        private const val MAX_DEPTH = 24

        private const val MAX_SCAN_ITEMS = 300_000

        private val SYSTEM_FOLDERS = setOf(
            "alarms", "audiobooks", "dcim", "documents",
            "download", "movies", "music", "notifications", "pictures",
            "podcasts", "recordings", "ringtones", "android"
        )
    }
}
