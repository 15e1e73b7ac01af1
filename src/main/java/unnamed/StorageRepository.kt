/*
 * Answers the app's storage questions: folder listings, searches, per-category file lists and
 * counts, recent files, volumes, folder sizes, duplicates and space analysis. It draws on
 * MediaStore queries, depth-first walks with java.io.File, an optional elevated DirectoryLister
 * and a SafDocumentStore that handles content URIs. Results are kept in memory: an access-ordered
 * listing map, a folder-stats map, category lists, counts, recents, volumes and one flat search
 * index. Counts, recents, volumes and category lists are also saved as gzip text files, which
 * initializeCaches reads back at startup. Invalidation methods trim or clear these caches, bump
 * generation and changeVersion, and reset the search index. A MediaStore ContentObserver, once
 * registered, schedules a debounced recount.
 */
package unnamed

import android.app.usage.StorageStatsManager
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Access-ordered LinkedHashMap (the third constructor argument is true), so each get moves its key
 * to the end. After a put makes the size 129, removeEldestEntry returns true and the least
 * recently used listing is dropped. The map is not thread-safe by itself; listingCache wraps it in
 * Collections.synchronizedMap.
 */
private class RecentEntryCache : LinkedHashMap<String, StorageRepository.CachedListing>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, StorageRepository.CachedListing>): Boolean = size > 128
}

/**
 * The same access-ordered eviction scheme, holding up to 512 folder stats keyed by path.
 * statsCache wraps it in a synchronized map.
 */
private class ThumbnailCache : LinkedHashMap<String, StorageRepository.CachedStats>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, StorageRepository.CachedStats>): Boolean =
        size > 512
}

/**
 * elevatedAccess may be null. In that case every elevated branch is skipped and only File,
 * MediaStore or document-tree access is used.
 */
class StorageRepository(
    private val context: Context,
    private val elevatedAccess: DirectoryLister?,
) {
    /**
     * Any path for which isContentUri is true goes here first in findEntry, listDirectory and
     * listOnce, before elevated or File access is tried.
     */
    private val localStorage = SafDocumentStore(context)

    /** The folder the Files tab opens at: the root of the primary shared storage. */
    val homePath: String get() = android.os.Environment.getExternalStorageDirectory().absolutePath

    /**
     * The SupervisorJob keeps one failed elevated listing from cancelling the others. Because the
     * async work runs here rather than in the caller's scope, a caller that times out can cancel
     * it and return without waiting for it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Single get and put calls lock the wrapper. Multi-step work, such as iterating in
     * cacheListing and invalidatePaths, synchronizes on the same wrapper object so it stays
     * consistent.
     */
    private val listingCache: MutableMap<String, CachedListing> =
        Collections.synchronizedMap(RecentEntryCache())

    /**
     * Each value records the folder's lastModified at measuring time. folderStats reuses a value
     * only while that mtime is unchanged, and evictPaths removes stale ancestors.
     */
    private val statsCache: MutableMap<String, CachedStats> =
        Collections.synchronizedMap(ThumbnailCache())

    /**
     * Holds the latest list per category from categoryFiles or listCategory, or from disk at
     * startup. invalidatePaths filters these lists in place instead of clearing them.
     */
    private val categoryLists = ConcurrentHashMap<FileCategory, List<FileEntry>>()

    /**
     * Read together with countsTimestamp. getCategoryCounts returns these counts whenever they are
     * set, but cachedCounts only serves them while the timestamp is non-zero and fresh.
     */
    @Volatile
    private var categoryCounts: Map<FileCategory, Int>? = null

    /**
     * Zero means the counts may not be trusted. Invalidations reset it to zero, and counts loaded
     * from disk never set it, so the next categoryCounts call recounts.
     */
    @Volatile
    private var countsTimestamp: Long = 0

    /**
     * Filled by recentFiles or from recents.gz. invalidatePaths filters out entries under changed
     * paths.
     */
    @Volatile
    private var recentFiles: List<FileEntry>? = null

    /**
     * Serializes only the expensive recount in categoryCounts, so concurrent callers share one
     * MediaStore or filesystem pass.
     */
    private val mutex = Mutex()

    /**
     * Incremented by invalidatePaths and by the media observer. Collectors of changeVersion use
     * each new value as a signal to reload.
     */
    private val _changeVersion = MutableStateFlow(0)

    val changeVersion: StateFlow<Int> = _changeVersion

    /**
     * Created on first access. mkdirs is a no-op when the folder already exists.
     */
    private val cacheDir: File by lazy {
        File(context.filesDir, "list_cache").apply { mkdirs() }
    }

    // Separates the fields of one line in the cache files.
    private val fieldSeparator = '\u0001'

    /**
     * The last volume list, from discoverVolumes or volumes.gz, or null before either has run.
     */
    @Volatile
    private var volumes: List<VolumeInfo>? = null

    /**
     * Used only to launch the debounced recount in invalidateAndRefresh. It is kept apart from
     * scope, which runs elevated listings.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Holds the pending recount job, so a new invalidateAndRefresh call can cancel a recount that
     * has not run yet.
     */
    @Volatile
    private var refreshTrigger: Job? = null

    /**
     * Set before the registration attempt. A second registerMediaObserver call therefore returns
     * early even if registering threw.
     */
    private var mediaObserver: ContentObserver? = null

    /**
     * Bumped by invalidatePath and invalidatePaths. listDirectory takes a snapshot before listing
     * and only caches the result if the value is unchanged afterwards, so a listing that
     * overlapped an invalidation is not stored.
     */
    @Volatile
    private var generation = 0

    /**
     * A flat list of visible files and folders from buildSearchIndex or a completed search walk.
     * Null means no index, and resetSearchIndex sets it back to null.
     */
    @Volatile
    private var searchIndex: List<FileEntry>? = null

    /**
     * The wall-clock millis when searchIndex was stored. buildSearchIndex and search treat an
     * index younger than 45 seconds as reusable.
     */
    @Volatile
    private var searchIndexTime: Long = 0

    /**
     * True only when the walk that built the index drained its whole queue before hitting the cap.
     * searchByTerms then treats "no hit in the index" as final and does not rescan the disk.
     */
    @Volatile
    private var searchIndexComplete = false

    /**
     * Scales with heap size. For example, a 256 MiB heap gives 268435456 × 0.06 / 320 ≈ 50331
     * entries. Very small or very large heaps are clamped to 20000 and 120000.
     */
    private val searchIndexCap: Int by lazy {
        (Runtime.getRuntime().maxMemory() * 0.06 / 320.0).toInt().coerceIn(20000, 120000)
    }

    /**
     * Folders get sizeBytes -1 and no MIME type. id and path are both the absolute path, and a
     * leading dot marks the entry hidden. childCount is left null because counting would need a
     * second listing.
     */
    private fun toEntry(file: File): FileEntry {
        val isDir = file.isDirectory
        return FileEntry(
            path = file.absolutePath,
            name = file.name,
            id = file.absolutePath,
            parentPath = file.parent,
            isDirectory = isDir,
            sizeBytes = if (isDir) -1L else file.length(),
            lastModified = file.lastModified(),
            mimeType = if (isDir) null else CategoryMatcher.mimeOf(file.name),
            category = CategoryMatcher.categoryOf(file.name, isDir),
            isHidden = file.name.startsWith("."),
            childCount = null,
            source = EntryKind.FILE,
        )
    }

    /**
     * Removes stats for each path and everything below it. Matching uses a trailing slash, so
     * "/a/b" clears "/a/b/c" but not "/a/bc". It then removes every ancestor up to, but not
     * including, "/", because an ancestor's byte total includes the changed path. For example,
     * /storage/emulated/0/DCIM/x.jpg evicts DCIM, 0, emulated and storage.
     */
    private fun evictPaths(paths: Collection<String>) {
        if (paths.isEmpty()) return
        val normalized = paths.map { it.trimEnd('/') }.toHashSet()
        val prefixed = normalized.map { "$it/" }
        synchronized(statsCache) {
            // Copies the keys first, so removing entries while iterating does not disturb the
            // map's own iterator.
            statsCache.keys.toList().forEach { key ->
                if (key in normalized || prefixed.any { key.startsWith(it) }) {
                    statsCache.remove(key)
                }
            }
            normalized.forEach { path ->
                var parent: String? = File(path).parent
                while (parent != null && parent.isNotEmpty() && parent != "/") {
                    statsCache.remove(parent)
                    parent = File(parent).parent
                }
            }
        }
    }

    /**
     * Returns the lister only when it reports itself usable, and null otherwise.
     */
    private fun getElevatedOrNull(): DirectoryLister? {
        return elevatedAccess?.takeIf { it.isAvailable }
    }

    /**
     * Resolution order: content URI via the document store, then elevated stat when the lister
     * claims the path, then a plain File, and last an elevated stat for paths File cannot see.
     * Returns null when every step fails.
     */
    fun findEntry(path: String): FileEntry? {
        if (localStorage.isContentUri(path)) return localStorage.nameOf(path)
        val elevated = elevatedAccess
        if (elevated != null && elevated.canAccess(path)) {
            val resolved = elevated.stat(path)
            if (resolved != null) return resolved
        }
        val file = File(path)
        if (file.exists()) return toEntry(file)
        return getElevatedOrNull()?.stat(path)
    }

    /**
     * Pairs a folder's entries with the folder's lastModified at the time it was listed.
     */
    data class CachedListing(
        val mtime: Long,
        val entries: List<FileEntry>,
    )

    /**
     * Pairs folder stats with the folder's lastModified when measured. folderStats compares this
     * mtime before reusing the stats.
     */
    data class CachedStats(
        val mtime: Long,
        val stats: FolderStats,
    )

    /**
     * These getters hand out the current in-memory snapshot with no I/O. They return null when
     * nothing has been loaded or computed yet.
     */
    fun getCachedCategory(category: FileCategory): List<FileEntry>? = categoryLists[category]

    fun getRecentFiles(): List<FileEntry>? = recentFiles

    fun getCachedVolumes(): List<VolumeInfo>? = volumes

    fun getCategoryCounts(): Map<FileCategory, Int>? = categoryCounts

    /**
     * SQL fragment for the _data column. It excludes any row whose path contains "/.", which means
     * any path with a dot-prefixed folder or file name.
     */
    private fun getHiddenFilter(): String = "_data NOT LIKE '%/.%'"

    /**
     * For videos, the dedicated video table and an extension match over the files table can
     * disagree, so the larger count wins. Example: 120 from the video table and 135 by extension
     * gives 135. If the video count is null and the extension count is 5, the result is 5. If the
     * extension query fails, the video count is returned as it is.
     */
    private fun getCategoryCount(category: FileCategory): Int? {
        val files = countInMediaStore(category, viaFilesTable = false)
        if (category != FileCategory.VIDEO) return files
        val documentVideos = countInMediaStore(category, viaFilesTable = true)
        return if (documentVideos != null) maxOf(files ?: 0, documentVideos) else files
    }

    /**
     * Counts rows via cursor.count, projecting only _ID. Returns null on any exception, on a null
     * cursor, or when the category has no extensions to match.
     */
    private fun countInMediaStore(category: FileCategory, viaFilesTable: Boolean): Int? {
        return try {
            // The trailing placeholder binds ".%", so display names starting with a dot are
            // excluded. The hidden-path fragment is appended as well.
            val filter = "$DISPLAY_NAME NOT LIKE ? AND ${getHiddenFilter()}"
            val uri: Uri
            val selection: String
            val args: Array<String>
            if (!viaFilesTable && category == FileCategory.IMAGE) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                selection = filter
                args = arrayOf(".%")
            } else if (!viaFilesTable && category == FileCategory.VIDEO) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                selection = filter
                args = arrayOf(".%")
            } else if (!viaFilesTable && category == FileCategory.AUDIO) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                selection = filter
                args = arrayOf(".%")
            } else {
                val extensions = CategoryMatcher.names(category)
                if (extensions.isEmpty()) return null
                uri = MediaStore.Files.getContentUri("external")
                // Placeholder order must match the args order: first one "%.ext" per extension,
                // then ".%" for the NOT LIKE in filter. Example for [pdf]: selection
                // "(_display_name LIKE ?) AND _display_name NOT LIKE ? AND _data NOT LIKE '%/.%'"
                // with args ["%.pdf", ".%"].
                val conditions = extensions.joinToString(" OR ") { "$DISPLAY_NAME LIKE ?" }
                selection = "($conditions) AND $filter"
                args = extensions.map { "%.$it" }.toTypedArray<String>() + arrayOf<String>(".%")
            }
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.Files.FileColumns._ID),
                selection,
                args,
                null
            )?.use { it.count }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The reverse of serializeEntries: path, name, size, lastModified and category name. Lines
     * with fewer than five fields are skipped. A bad number becomes -1 or 0, and an unknown
     * category becomes OTHER. Every restored entry is a non-hidden file.
     */
    private fun parseListings(lines: List<String>): List<FileEntry> {
        val entries = ArrayList<FileEntry>(lines.size)
        for (line in lines) {
            if (line.isEmpty()) continue
            val parts = line.split(fieldSeparator)
            if (parts.size < 5) continue
            val path = parts[0]
            // The parent is the text before the last slash. Both "/x" and a bare "x" give null.
            val parent = path.substringBeforeLast('/', "").ifEmpty { null }
            entries.add(
                FileEntry(
                    path = path,
                    name = parts[1],
                    id = path,
                    parentPath = parent,
                    isDirectory = false,
                    sizeBytes = parts[2].toLongOrNull() ?: -1L,
                    lastModified = parts[3].toLongOrNull() ?: 0L,
                    mimeType = CategoryMatcher.mimeOf(parts[1]),
                    category = try {
                        FileCategory.valueOf(parts[4])
                    } catch (_: Throwable) {
                        FileCategory.OTHER
                    },
                    isHidden = false,
                    childCount = null,
                    source = EntryKind.FILE,
                )
            )
        }
        return entries
    }

    /**
     * Over-fetches rows newest first, then drops hidden or missing files until cap entries remain.
     * Example: cap 200 scans up to 1000 rows, and cap 50 scans 500, the minimum. Returns null on
     * failure or when no path column exists, so the caller falls back to a folder scan.
     */
    private fun queryRecentFiles(cap: Int): List<FileEntry>? {
        return try {
            val uri = MediaStore.Files.getContentUri("external")
            val projection = arrayOf(
                MediaStore.Files.FileColumns.DATA,
                DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
            )
            val out = ArrayList<FileEntry>(cap.coerceAtMost(512))
            val scanLimit = (cap * 5).coerceAtLeast(500)
            // On API 30 and later, the selection, sort and row limit go in a query-args Bundle.
            // Older versions embed the limit in the sort-order string.
            val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val queryArgs = Bundle().apply {
                    putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, getHiddenFilter())
                    putStringArray(
                        android.content.ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        arrayOf(MediaStore.Files.FileColumns.DATE_MODIFIED),
                    )
                    putInt(
                        android.content.ContentResolver.QUERY_ARG_SORT_DIRECTION,
                        android.content.ContentResolver.QUERY_SORT_DIRECTION_DESCENDING,
                    )
                    putInt(android.content.ContentResolver.QUERY_ARG_LIMIT, scanLimit)
                }
                context.contentResolver.query(uri, projection, queryArgs, null)
            } else {
                context.contentResolver.query(
                    uri, projection, getHiddenFilter(), null,
                    "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC LIMIT $scanLimit",
                )
            } ?: return null
            cursor.use { c ->
                val pathIdx = c.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                val nameIdx = c.getColumnIndex(DISPLAY_NAME)
                val sizeIdx = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                val dateIdx = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
                // Without the DATA column no row can be turned into a path, so null tells
                // recentFiles to scan folders instead.
                if (pathIdx < 0) return null
                while (c.moveToNext() && out.size < cap) {
                    val filePath = c.getString(pathIdx) ?: continue
                    if (isHiddenPath(filePath)) continue
                    val file = File(filePath)
                    // Index rows can outlive their files. Only rows that are still regular files
                    // on disk are kept.
                    if (!file.isFile) continue
                    val rawName = if (nameIdx >= 0) c.getString(nameIdx) else null
                    val name = toDisplayName(filePath, rawName)
                    val size = if (sizeIdx >= 0) c.getLong(sizeIdx) else file.length()
                    // DATE_MODIFIED is in seconds. The File fallback is converted to seconds too,
                    // so both are multiplied by 1000 when the entry is built.
                    val modified = if (dateIdx >= 0) c.getLong(dateIdx) else file.lastModified() / 1000L
                    out.add(FileEntry(
                        path = filePath,
                        name = name,
                        id = filePath,
                        parentPath = file.parent,
                        isDirectory = false,
                        sizeBytes = size,
                        lastModified = modified * 1000L,
                        mimeType = CategoryMatcher.mimeOf(name),
                        category = CategoryMatcher.categoryOf(name, false),
                        isHidden = false,
                        childCount = null,
                        source = EntryKind.FILE,
                    ))
                }
            }
            out
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Prefers the path's last segment. MediaStore's name is used only when that segment is blank,
     * for example "/a/b/" gives "", and the whole path is the last resort.
     */
    private fun toDisplayName(path: String, mediaStoreName: String?): String {
        val fromPath = path.substringAfterLast('/')
        if (fromPath.isBlank()) {
            return mediaStoreName?.takeIf { it.isNotBlank() } ?: path
        }
        return fromPath
    }

    /**
     * Each line must have the eight fields written by cacheVolumes, in the same order. Lines with
     * an unknown kind are skipped. An empty result leaves volumes as it was, instead of replacing
     * it with an empty list.
     */
    private fun loadVolumes() {
        val lines = readCacheLines("volumes.gz") ?: return
        val list = ArrayList<VolumeInfo>()
        for (line in lines) {
            if (line.isEmpty()) continue
            val p = line.split(fieldSeparator)
            if (p.size < 8) continue
            val kindVal = try { VolumeKind.valueOf(p[3]) } catch (_: Throwable) { null } ?: continue
            list.add(
                VolumeInfo(
                    p[0], p[1], p[2], kindVal,
                    p[4].toLongOrNull() ?: 0L,
                    p[5].toLongOrNull() ?: 0L,
                    p[6].toBooleanStrictOrNull() ?: false,
                    p[7].toBooleanStrictOrNull() ?: false,
                )
            )
        }
        if (list.isNotEmpty()) volumes = list
    }

    /**
     * Returns -1 when the folder itself cannot be listed, and otherwise the sum of file lengths.
     * Dot entries, folders named Android and excluded subtrees are skipped. The walk is
     * depth-first, uses a deque as a stack and stops after 200000 files. Cancellation is checked
     * once per folder.
     */
    private suspend fun directorySize(dir: File, excluded: Set<String> = emptySet()): Long {
        // This listing is only a readability probe; its result is discarded and the walk lists the
        // folder again.
        try { dir.listFiles() } catch (_: Throwable) { null } ?: return -1L
        var total = 0L
        var visited = 0
        val queue = ArrayDeque<File>()
        queue.addLast(dir)
        while (queue.isNotEmpty() && visited < 200000) {
            currentCoroutineContext().ensureActive()
            // Subfolders that cannot be listed are skipped and add nothing to the total.
            val children = queue.removeLast().listFiles() ?: continue
            for (child in children) {
                if (child.name.startsWith(".")) continue
                if (child.isDirectory) {
                    if (child.name == "Android") continue
                    if (!isExcluded(child.absolutePath, excluded)) queue.addLast(child)
                } else {
                    total += child.length()
                    visited++
                }
            }
        }
        return total
    }

    /**
     * Tree document IDs on the external-storage provider look like "volume:relative/path". A tree
     * on the primary volume, or on a volume whose folder name was already discovered, returns
     * true, so discoverVolumes does not list the same storage twice. Example: a tree ID
     * "abcd-1234:Music" matches a discovered /storage/ABCD-1234.
     */
    private fun isDocumentsTreeOnVolume(treeUri: String, discoveredVolumeIds: Set<String>): Boolean {
        return try {
            val uri = Uri.parse(treeUri)
            if (uri.authority != "com.android.externalstorage.documents") return false
            val documentId = DocumentsContract.getTreeDocumentId(uri)
            val volumeId = documentId.substringBefore(':').lowercase()
            if (volumeId.isBlank()) false else volumeId == "primary" || volumeId in discoveredVolumeIds
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Builds the volume list in insertion order: internal storage first, then mounted removable
     * StorageVolumes, then removable app-dir roots not yet seen, then document-tree roots that are
     * not on those volumes. The map is keyed by path or tree URI. The result replaces volumes and
     * is written to volumes.gz.
     */
    fun discoverVolumes(): List<VolumeInfo> {
        val discovered = LinkedHashMap<String, VolumeInfo>()

        Environment.getExternalStorageDirectory()?.let { root ->
            discovered[root.absolutePath] = volumeInfo(
                root,
                "Internal storage",
                VolumeKind.INTERNAL,
                removable = false,
            )
        }

        // getExternalFilesDirs returns one app-specific folder per volume, with null entries for
        // unavailable ones. Cutting each path at "/Android" gives the volume root.
        val appDirs = try {
            context.getExternalFilesDirs(null)?.filterNotNull().orEmpty()
        } catch (_: Throwable) {
            emptyList()
        }

        val manager = context.getSystemService(StorageManager::class.java)
        val providedVolumes = try {
            // A null service throws inside the try, so it ends up as an empty list rather than a
            // crash.
            manager!!.storageVolumes
        } catch (_: Throwable) {
            emptyList<StorageVolume>()
        }
        for (storageVolume in providedVolumes) {
            // Only non-primary, removable volumes that are mounted, read-write or read-only, are
            // listed here.
            if (storageVolume.isPrimary || !storageVolume.isRemovable) continue
            if (storageVolume.state != Environment.MEDIA_MOUNTED &&
                storageVolume.state != Environment.MEDIA_MOUNTED_READ_ONLY
            ) {
                continue
            }

            // API 30 exposes the volume folder directly. Earlier versions find the app dir whose
            // path contains the lowercased UUID, e.g. /storage/abcd-1234/Android/data/…/files
            // becomes /storage/abcd-1234.
            val directory: File? = if (Build.VERSION.SDK_INT >= 30) {
                storageVolume.directory
            } else {
                val uuid = storageVolume.uuid?.lowercase()
                appDirs.firstOrNull { appDir ->
                    uuid != null && appDir.absolutePath.lowercase().contains(uuid)
                }?.let { appDir ->
                    File(appDir.absolutePath.substringBefore("/Android"))
                }
            }
            if (directory == null) continue

            // Label fallback order: the system description if not blank, then the folder name,
            // then "Removable storage".
            val description = try {
                storageVolume.getDescription(context)
            } catch (_: Throwable) {
                null
            }?.takeIf { it.isNotBlank() }
                ?: directory.name.ifBlank { "Removable storage" }

            discovered[directory.absolutePath] = volumeInfo(
                directory,
                description,
                volumeKindFor(description, directory.absolutePath),
                removable = true,
            )
        }

        // A second pass over app dirs catches removable volumes that StorageManager did not
        // report. If the removable check throws, the volume is treated as removable.
        for (appDir in appDirs) {
            val directory = File(appDir.absolutePath.substringBefore("/Android"))
            if (discovered.containsKey(directory.absolutePath)) continue

            @Suppress("DEPRECATION")
            val removable = try {
                Environment.isExternalStorageRemovable(appDir)
            } catch (_: Throwable) {
                true
            }
            if (!removable) continue

            val label = directory.name.ifBlank { "Removable storage" }
            discovered[directory.absolutePath] = volumeInfo(
                directory,
                label,
                volumeKindFor(label, directory.absolutePath),
                removable = true,
            )
        }

        // Lowercased last path segments of everything found so far, e.g. "/storage/ABCD-1234"
        // gives "abcd-1234". These are compared against the volume part of tree document IDs.
        val discoveredVolumeIds = discovered.keys
            .mapNotNull { File(it).name.takeIf { name -> name.isNotBlank() }?.lowercase() }
            .toSet()

        // Document-tree roots get a kind guessed from label words, and sizes of 0 because they are
        // not measured.
        for (root in localStorage.listRoots()) {
            if (isDocumentsTreeOnVolume(root.treeUri, discoveredVolumeIds)) continue

            val label = root.label.lowercase()
            val kind = when {
                "usb" in label || "otg" in label -> VolumeKind.USB_OTG
                "sd" in label && "card" in label -> VolumeKind.SD_CARD
                else -> VolumeKind.DOCUMENT_PROVIDER
            }
            discovered[root.treeUri] = VolumeInfo(
                id = root.treeUri,
                label = root.label,
                path = root.treeUri,
                kind = kind,
                totalBytes = 0L,
                freeBytes = 0L,
                isRemovable = true,
                isReadable = root.isReadable,
            )
        }

        val resolved = discovered.values.toList()
        cacheVolumes(resolved)
        return resolved
    }

    /**
     * Looks for "usb" or "otg" in the description and path combined; anything else counts as an SD
     * card. Example: "USB drive /storage/1A2B" gives USB_OTG, and "SanDisk /storage/ABCD" gives
     * SD_CARD.
     */
    private fun volumeKindFor(description: String, path: String): VolumeKind {
        val signature = "$description $path".lowercase()
        return when {
            "usb" in signature || "otg" in signature -> VolumeKind.USB_OTG
            else -> VolumeKind.SD_CARD
        }
    }

    /**
     * Emits once, after a depth-first walk, at most limit matching files and folders. A query with
     * no terms emits an empty list without walking.
     */
    fun searchFlow(root: String, query: String, limit: Int = 500): Flow<List<FileEntry>> {
        return flow {
            val terms = searchTerms(query)
            val matches = ArrayList<FileEntry>()
            if (terms.isNotEmpty()) {
                val queue = ArrayDeque<File>()
                queue.addLast(File(root))
                while (queue.isNotEmpty() && matches.size < limit) {
                    currentCoroutineContext().ensureActive()
                    val children = queue.removeLast().listFiles() ?: continue
                    for (child in children) {
                        if (child.name.startsWith(".")) continue
                        // A folder named Android is not descended into, but its own name can still
                        // match the terms.
                        if (child.isDirectory && child.name != "Android") queue.addLast(child)
                        if (matchesAllTermsOf(normalizeName(child.name), terms)) {
                            matches.add(toEntry(child))
                            if (matches.size >= limit) break
                        }
                    }
                }
            }
            emit(matches)
        }.flowOn(Dispatchers.IO)
    }

    /**
     * The in-memory counterpart of querySearch. Entries that pass every filter are ranked by how
     * their normalized name compares with the lowercased text (exact 3, prefix 2, otherwise 1),
     * then newest first, and cut to limit.
     */
    private fun filterByQuery(pool: List<FileEntry>, query: UnderstoodQuery, limit: Int): List<FileEntry> {
        val term = query.text.lowercase()
        val pathContains = query.pathTerms
        val categories = query.categories
        val includeFolders = query.includeFolders
        val sizeMin = query.minSize
        val sizeMax = query.maxSize
        val dateFrom = query.modifiedAfter
        val dateTo = query.modifiedBefore
        return pool.asSequence()
            .filter { matchesFilter(includeFolders, categories, term, pathContains, sizeMin, sizeMax, dateFrom, dateTo, it) }
            .sortedWith(
                compareByDescending<FileEntry> { rank(normalizeName(it.name), term) }
                    .thenByDescending { it.lastModified }
            )
            .take(limit)
            .toList()
    }

    /**
     * An entry must pass every condition. Any size bound excludes folders entirely. The date range
     * is half-open: with from 1000 and to 2000, lastModified 1000 passes and 2000 does not.
     */
    private fun matchesFilter(
        includeFolders: Boolean,
        categories: Set<FileCategory>,
        term: String,
        pathContains: List<String>,
        sizeMin: Long?,
        sizeMax: Long?,
        dateFrom: Long?,
        dateTo: Long?,
        entry: FileEntry,
    ): Boolean {
        if (entry.isDirectory && !includeFolders) return false
        if (categories.isNotEmpty() && entry.category !in categories) return false
        if (term.isNotEmpty() && !entry.name.lowercase().contains(term)) return false
        val lowered = pathContains
        if (lowered.isNotEmpty()) {
            val path = entry.path.lowercase()
            if (lowered.any { !path.contains(it) }) return false
        }
        if (sizeMin != null && (entry.isDirectory || entry.sizeBytes < sizeMin)) return false
        if (sizeMax != null && (entry.isDirectory || entry.sizeBytes > sizeMax)) return false
        if (dateFrom != null && entry.lastModified < dateFrom) return false
        if (dateTo != null && entry.lastModified >= dateTo) return false
        return true
    }

    /**
     * Translates a parsed query into a MediaStore selection. Null means MediaStore cannot answer
     * it and callers fall back to the search index. A single media category queries its own table;
     * otherwise the files table is filtered by extension.
     */
    private fun querySearch(query: UnderstoodQuery, limit: Int): List<FileEntry>? {
        // FOLDER returns null at once; the queries built here only return files.
        if (query.categories.contains(FileCategory.FOLDER)) return null
        val cats = query.categories
        val single = cats.singleOrNull()
        val primaryCategory = single
        val uri: Uri = when (primaryCategory) {
            FileCategory.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            FileCategory.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            FileCategory.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
        val clauses = ArrayList<String>()
        val args = ArrayList<String>()
        // The extension clause is added only when the table does not already restrict the type,
        // that is for non-media or mixed categories.
        if (primaryCategory != FileCategory.IMAGE && primaryCategory != FileCategory.VIDEO && primaryCategory != FileCategory.AUDIO) {
            if (cats.isNotEmpty()) {
                val extensions = cats.flatMap { CategoryMatcher.names(it) }.distinct()
                if (extensions.isEmpty()) return null
                clauses.add(extensions.joinToString(" OR ", "(", ")") { "$DISPLAY_NAME LIKE ?" })
                extensions.forEach { args.add("%." + it) }
            }
        }
        val term = query.text
        if (term.isNotBlank()) {
            clauses.add("$DISPLAY_NAME LIKE ?")
            // stripPercent removes "%" so typed text cannot add wildcards of its own; the text is
            // still wrapped as a "contains" match.
            args.add("%" + stripPercent(term) + "%")
        }
        query.pathTerms.forEach { pathToken ->
            clauses.add("${MediaStore.Files.FileColumns.DATA} LIKE ?")
            args.add("%" + stripPercent(pathToken) + "%")
        }
        // Size bounds are Long values, not user strings, so they are written into the SQL
        // directly.
        query.minSize?.let { min -> clauses.add("${MediaStore.Files.FileColumns.SIZE} >= $min") }
        query.maxSize?.let { max -> clauses.add("${MediaStore.Files.FileColumns.SIZE} <= $max") }
        // Query times are in milliseconds but DATE_MODIFIED is in seconds, e.g. 1700000000123
        // becomes 1700000000.
        query.modifiedAfter?.let { from -> clauses.add("${MediaStore.Files.FileColumns.DATE_MODIFIED} >= ${from / 1000L}") }
        query.modifiedBefore?.let { to -> clauses.add("${MediaStore.Files.FileColumns.DATE_MODIFIED} < ${to / 1000L}") }
        clauses.add(getHiddenFilter())
        val projection = arrayOf(
            MediaStore.Files.FileColumns.DATA,
            DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
        )
        val selection = clauses.joinToString(" AND ")
        return try {
            val out = ArrayList<FileEntry>(limit.coerceAtMost(512))
            val cursor = context.contentResolver.query(uri, projection, selection, args.toTypedArray(), "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC")
                ?: return null
            cursor.use { c ->
                val pathIdx = c.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                val nameIdx = c.getColumnIndex(DISPLAY_NAME)
                val sizeIdx = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                val dateIdx = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
                if (pathIdx < 0) return null
                while (c.moveToNext() && out.size < limit) {
                    val filePath = c.getString(pathIdx) ?: continue
                    if (isHiddenPath(filePath)) continue
                    val file = File(filePath)
                    if (!file.isFile) continue
                    val rawName = if (nameIdx >= 0) c.getString(nameIdx) else null
                    val displayName = toDisplayName(filePath, rawName)
                    val cat = CategoryMatcher.categoryOf(displayName, false)
                    // The category is recomputed from the name, and rows outside the requested set
                    // are dropped even if the table returned them.
                    if (cats.isNotEmpty() && cat !in cats) continue
                    val size = if (sizeIdx >= 0) c.getLong(sizeIdx) else file.length()
                    // lastModified is built in milliseconds here directly, not via seconds as in
                    // queryRecentFiles.
                    val modified = if (dateIdx >= 0) c.getLong(dateIdx) * 1000L else file.lastModified()
                    out.add(FileEntry(
                        path = filePath,
                        name = displayName,
                        id = filePath,
                        parentPath = file.parent,
                        isDirectory = false,
                        sizeBytes = size,
                        lastModified = modified,
                        mimeType = CategoryMatcher.mimeOf(displayName),
                        category = cat,
                        isHidden = false,
                        source = EntryKind.FILE,
                    ))
                }
            }
            out
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Tries the in-memory index first. A full-disk scan of files (up to 60000) runs only when the
     * index gives no hits and is not known to be complete. Terms that are blank after
     * normalization are dropped, and none left gives an empty list.
     */
    suspend fun searchByTerms(terms: List<String>, limit: Int = 200): List<FileEntry> {
        return withContext(Dispatchers.IO) {
            if (terms.isEmpty()) return@withContext emptyList()
            val normalized = terms.map { normalizeName(it.trim()) }.filter { it.isNotBlank() }
            if (normalized.isEmpty()) return@withContext emptyList()

            val indexed = rankByTerms(searchIndex ?: emptyList(), normalized, limit)
            if (indexed.isNotEmpty() || searchIndexComplete) return@withContext indexed

            rankByTerms(scanAllFiles(), normalized, limit)
        }
    }

    /**
     * Keeps entries whose normalized name contains every term. Score 3 is an exact phrase match
     * with or without extension, 2 a name starting with the first term, 1 anything else; ties go
     * to newer files. Example: terms [holiday, photo] and "Holiday Photo.jpg" give base name
     * "holiday photo", which equals the phrase, so 3.
     */
    private fun rankByTerms(
        pool: List<FileEntry>,
        terms: List<String>,
        limit: Int,
    ): List<FileEntry> {
        if (terms.isEmpty()) return emptyList()
        val phrase = terms.joinToString(" ")
        val firstTerm = terms.first()
        return pool.asSequence()
            .filter { matchesTermsOf(terms, it) }
            .map { scoreFile(phrase, firstTerm, it) }
            .sortedWith(
                compareByDescending<Pair<FileEntry, Int>> { it.second }
                    .thenByDescending { it.first.lastModified }
            )
            .take(limit)
            .map { it.first }
            .toList()
    }

    private fun matchesTermsOf(terms: List<String>, entry: FileEntry): Boolean {
        return matchesAllTermsOf(normalizeName(entry.name), terms)
    }

    private fun scoreFile(phrase: String, firstTerm: String, entry: FileEntry): Pair<FileEntry, Int> {
        val name = normalizeName(entry.name)
        val baseName = name.substringBeforeLast('.', name)
        val score = when {
            name == phrase || baseName == phrase -> 3
            name.startsWith(firstTerm) -> 2
            else -> 1
        }
        return entry to score
    }

    /**
     * Returns null when there is no lister, when it returns null, or when timeoutMs passes. On
     * timeout the pending work is cancelled, since it runs in scope and not in the caller's
     * coroutine.
     */
    private suspend fun elevatedListing(path: String, timeoutMs: Long = 18000L): FolderListing? {
        val elevated = elevatedAccess ?: return null
        val pending = scope.async { elevated.listDirectory(path) }
        val listing = withTimeoutOrNull(timeoutMs) { pending.await() }
        if (listing == null) pending.cancel()
        return listing
    }

    /**
     * count is the number of direct children. bytes sums positive file sizes over a depth-first
     * walk of at most 24 subfolders, each listed with a 3-second limit. Reaching a 25th subfolder
     * turns bytes into -1 but keeps count. A subfolder that times out adds nothing. Root timeout
     * gives (-1, -1).
     */
    private suspend fun elevatedFolderStats(path: String): FolderStats {
        val root = elevatedListing(path, 3000L) ?: return FolderStats(-1L, -1)
        val count = root.entries.size
        var bytes = 0L
        var dirsVisited = 0
        var ok = true
        val queue = ArrayDeque<List<FileEntry>>()
        queue.addLast(root.entries)
        while (queue.isNotEmpty() && ok) {
            currentCoroutineContext().ensureActive()
            val level = queue.removeLast()
            for (entry in level) {
                if (!entry.isDirectory) {
                    if (entry.sizeBytes > 0L) bytes += entry.sizeBytes
                    continue
                }
                if (dirsVisited >= 24) {
                    ok = false
                    break
                }
                dirsVisited++
                elevatedListing(entry.path, 3000L)?.let { queue.addLast(it.entries) }
            }
        }
        return FolderStats(if (ok) bytes else -1L, count)
    }

    /**
     * Debounce: each call cancels the pending job, so a burst of calls within delayMs ends in one
     * recount. forceRefresh shortens the cache window to 2 seconds.
     */
    fun invalidateAndRefresh(delayMs: Long = 0L) {
        refreshTrigger?.cancel()
        refreshTrigger = ioScope.launch {
            delay(delayMs)
            categoryCounts(forceRefresh = true)
        }
    }

    /**
     * One observer watches the files, images, video and audio tables, including descendant URIs.
     * Its Handler uses the main looper, so onChange runs on the main thread. Registration errors
     * are swallowed.
     */
    fun registerMediaObserver() {
        if (mediaObserver != null) return
        val observer = mediaStoreObserver
        mediaObserver = observer
        try {
            val resolver = context.contentResolver
            resolver.registerContentObserver(MediaStore.Files.getContentUri("external"), true, observer)
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
            resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer)
            resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer)
        } catch (_: Throwable) {
        }
    }

    /**
     * Sizes come from File.totalSpace and usableSpace, with 0 on error. For internal storage,
     * StorageStatsManager values for the default UUID replace them when the reported total is
     * positive.
     */
    private fun volumeInfo(root: File, label: String, type: VolumeKind, removable: Boolean): VolumeInfo {
        var total = try { root.totalSpace } catch (_: Throwable) { 0L }
        var free = try { root.usableSpace } catch (_: Throwable) { 0L }
        if (type == VolumeKind.INTERNAL) {
            try {
                val sm = context.getSystemService(StorageStatsManager::class.java)!!
                val uuid = StorageManager.UUID_DEFAULT
                val realTotal = sm.getTotalBytes(uuid)
                val realFree = sm.getFreeBytes(uuid)
                if (realTotal > 0) {
                    total = realTotal
                    free = realFree
                }
            } catch (_: Throwable) {}
        }
        return VolumeInfo(
            id = root.absolutePath,
            label = label,
            path = root.absolutePath,
            kind = type,
            totalBytes = total,
            freeBytes = free,
            isRemovable = removable,
            isReadable = try { root.canWrite() } catch (_: Throwable) { false }
        )
    }

    /**
     * Loads every disk cache into memory without setting countsTimestamp. Counts read here are
     * shown by getCategoryCounts, but the first categoryCounts call still recomputes. A missing
     * counts.gz only stops the counts part; categories and recents are loaded before it.
     */
    fun initializeCaches() {
        try {
            loadVolumes()
        } catch (_: Throwable) {
        }
        try {
            for (category in FileCategory.entries) {
                // Each category file is read on its own; a missing or expired file just leaves
                // that category empty.
                val lines = readCacheLines("cat_${category.name}.gz") ?: continue
                val entries = parseListings(lines)
                if (entries.isNotEmpty()) categoryLists[category] = entries
            }
            readCacheLines("recents.gz")?.let { lines ->
                val entries = parseListings(lines)
                if (entries.isNotEmpty()) recentFiles = entries
            }
            val lines = readCacheLines("counts.gz") ?: return
            val map = HashMap<FileCategory, Int>()
            for (line in lines) {
                if (line.isEmpty()) continue
                val parts = line.split(fieldSeparator)
                if (parts.size < 2) continue
                val cat = try { FileCategory.valueOf(parts[0]) } catch (_: Throwable) { null } ?: continue
                map[cat] = parts[1].toIntOrNull() ?: 0
            }
            if (map.isNotEmpty()) categoryCounts = map
        } catch (_: Throwable) {
        }
    }

    /**
     * Adds video-extension rows from the files table that the video table lacks, then sorts newest
     * first and caps. Example: 3000 indexed plus 50 unseen, with cap 5000, gives 3050 entries.
     */
    private fun mergeVideos(indexed: List<FileEntry>, cap: Int): List<FileEntry> {
        val extra = queryCategory(FileCategory.VIDEO, cap, viaFilesTable = true)
        if (extra.isNullOrEmpty()) return indexed
        val known = indexed.map { it.path }.toHashSet()
        val missing = extra.filter { it.path !in known }
        if (missing.isEmpty()) return indexed
        return (indexed + missing).sortedByDescending { it.lastModified }.take(cap)
    }

    /**
     * Media tables are read unfiltered; other categories are matched by extension, and the hidden
     * filter goes into the SQL only on the files-table path with viaFilesTable set. Every row is
     * tagged with the requested category. Returns null on failure, missing DATA column or no
     * extensions.
     */
    private fun queryCategory(category: FileCategory, cap: Int, viaFilesTable: Boolean = false): List<FileEntry>? {
        val projection = arrayOf(
            MediaStore.Files.FileColumns.DATA,
            DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
        )
        val uri: Uri
        val selection: String?
        val args: Array<String>?
        if (!viaFilesTable && category == FileCategory.IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            selection = null
            args = null
        } else if (!viaFilesTable && category == FileCategory.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            selection = null
            args = null
        } else if (!viaFilesTable && category == FileCategory.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            selection = null
            args = null
        } else {
            val extensions = CategoryMatcher.names(category)
            if (extensions.isEmpty()) return null
            uri = MediaStore.Files.getContentUri("external")
            val clause = extensions.joinToString(" OR ", "(", ")") { "$DISPLAY_NAME LIKE ?" }
            selection = if (viaFilesTable) "$clause AND ${getHiddenFilter()}" else clause
            args = extensions.map { "%.$it" }.toTypedArray()
        }
        return try {
            val out = ArrayList<FileEntry>(cap.coerceAtMost(1024))
            val cursor = context.contentResolver.query(uri, projection, selection, args, "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC")
                ?: return null
            cursor.use { c ->
                val pathIdx = c.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                val nameIdx = c.getColumnIndex(DISPLAY_NAME)
                val sizeIdx = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                val dateIdx = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
                if (pathIdx < 0) return null
                while (c.moveToNext() && out.size < cap) {
                    val filePath = c.getString(pathIdx) ?: continue
                    if (isHiddenPath(filePath)) continue
                    val file = File(filePath)
                    // Uses exists rather than isFile, so a folder whose name matches an extension
                    // would be kept.
                    if (!file.exists()) continue
                    val rawName = if (nameIdx >= 0) c.getString(nameIdx) else null
                    val name = toDisplayName(filePath, rawName)
                    val size = if (sizeIdx >= 0) c.getLong(sizeIdx) else file.length()
                    val modified = if (dateIdx >= 0) c.getLong(dateIdx) else file.lastModified() / 1000L
                    out.add(FileEntry(
                        path = filePath,
                        name = name,
                        id = filePath,
                        parentPath = file.parent,
                        isDirectory = false,
                        sizeBytes = size,
                        lastModified = modified * 1000L,
                        mimeType = CategoryMatcher.mimeOf(name),
                        category = category,
                        isHidden = false,
                        childCount = null,
                        source = EntryKind.FILE,
                    ))
                }
            }
            out
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * On MediaStore failure, returns the in-memory list without writing anything. On success, the
     * result replaces both caches, even when it is empty.
     */
    suspend fun categoryFiles(category: FileCategory, cap: Int = 5000): List<FileEntry> {
        return withContext(Dispatchers.IO) {
            val found = queryCategory(category, cap)
                ?: return@withContext categoryLists[category] ?: emptyList()
            val merged = if (category == FileCategory.VIDEO) mergeVideos(found, cap) else found
            cacheCategory(category, merged)
            merged
        }
    }

    // Cache files: gzip text with a magic line, the save time in millis, then one record per line.
    private fun readCacheLines(baseName: String): List<String>? {
        return try {
            val file = File(cacheDir, baseName)
            if (!file.exists()) return null
            GZIPInputStream(file.inputStream().buffered()).bufferedReader().use { reader ->
                if (reader.readLine() != CACHE_MAGIC) return null
                val savedAt = reader.readLine()?.toLongOrNull() ?: return null
                // Files saved more than CACHE_TTL milliseconds ago count as missing. A save time
                // in the future gives a negative age and is accepted.
                if (System.currentTimeMillis() - savedAt > CACHE_TTL) return null
                reader.readLines()
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Writes to a .tmp sibling and then renames it over the target, so a reader never sees a
     * half-written file. If the rename fails, the target is deleted and the rename tried once
     * more. All errors are swallowed, so caching never breaks the caller.
     */
    private fun writeCacheFile(baseName: String, bodyLines: List<String>) {
        try {
            val tmp = File(cacheDir, "$baseName.tmp")
            val target = File(cacheDir, baseName)
            GZIPOutputStream(tmp.outputStream().buffered()).bufferedWriter().use { writer ->
                writer.write(CACHE_MAGIC)
                writer.newLine()
                writer.write(System.currentTimeMillis().toString())
                writer.newLine()
                for (line in bodyLines) {
                    writer.write(line)
                    writer.newLine()
                }
            }
            if (!tmp.renameTo(target)) {
                target.delete()
                tmp.renameTo(target)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Stamping the time makes these counts fresh for cachedCounts.
     */
    private fun cacheCounts(map: Map<FileCategory, Int>) {
        categoryCounts = map
        countsTimestamp = System.currentTimeMillis()
        val lines = map.entries.map { "${it.key.name}$fieldSeparator${it.value}" }
        writeCacheFile("counts.gz", lines)
    }

    private fun cacheRecents(entries: List<FileEntry>) {
        recentFiles = entries
        writeCacheFile("recents.gz", serializeEntries(entries))
    }

    /**
     * Field order must match the indexes read in loadVolumes, p[0] to p[7].
     */
    private fun cacheVolumes(list: List<VolumeInfo>) {
        volumes = list
        val lines = list.map {
            listOf(it.id, it.label, it.path, it.kind.name, it.totalBytes, it.freeBytes, it.isRemovable, it.isReadable).joinToString(fieldSeparator.toString())
        }
        writeCacheFile("volumes.gz", lines)
    }

    private fun cacheCategory(category: FileCategory, entries: List<FileEntry>) {
        categoryLists[category] = entries
        writeCacheFile("cat_${category.name}.gz", serializeEntries(entries))
    }

    /**
     * The field order is what parseListings expects. No folder flag is written, so entries come
     * back as files.
     */
    private fun serializeEntries(entries: List<FileEntry>): List<String> {
        return entries.map { "${it.path}$fieldSeparator${it.name}$fieldSeparator${it.sizeBytes}$fieldSeparator${it.lastModified}$fieldSeparator${it.category.name}" }
    }

    /**
     * Besides the 128-folder map limit, this caps the total number of cached entries at 60000. The
     * eldest-accessed folders are evicted first, never the one just stored. Example: 50000 cached
     * plus a new 20000-entry folder is 70000, so old folders are removed until 60000 or fewer
     * remain.
     */
    private fun cacheListing(path: String, listing: CachedListing) {
        synchronized(listingCache) {
            listingCache[path] = listing
            var total = 0
            for (cached in listingCache.values) {
                total += cached.entries.size
            }
            if (total > 60000) {
                val iterator = listingCache.entries.iterator()
                while (iterator.hasNext() && total > 60000) {
                    val entry = iterator.next()
                    if (entry.key != path) {
                        total -= entry.value.entries.size
                        iterator.remove()
                    }
                }
            }
        }
    }

    /**
     * Non-severe invalidation only drops the search index. Severe invalidation also clears
     * listings, category lists and folder stats and marks counts stale; recents, volumes and the
     * counts themselves stay.
     */
    fun invalidateCaches(severe: Boolean) {
        resetSearchIndex()
        if (!severe) return
        listingCache.clear()
        categoryLists.clear()
        countsTimestamp = 0L
        synchronized(statsCache) { statsCache.clear() }
    }

    /**
     * Drops every in-memory cache and deletes all cache files on disk, so nothing survives a
     * restart either.
     */
    fun clearAll() {
        listingCache.clear()
        categoryLists.clear()
        categoryCounts = null
        countsTimestamp = 0L
        recentFiles = null
        volumes = null
        synchronized(statsCache) { statsCache.clear() }
        resetSearchIndex()
        try {
            cacheDir.listFiles()?.forEach { it.delete() }
        } catch (_: Throwable) {}
    }

    /**
     * A null path clears all listings and all stats. A real path removes that folder's listing and
     * the stats of that path, its descendants and its ancestors. Unlike invalidatePaths, this does
     * not bump changeVersion.
     */
    fun invalidatePath(path: String?) {
        generation++
        if (path == null) listingCache.clear() else listingCache.remove(path)
        if (path == null) synchronized(statsCache) { statsCache.clear() } else evictPaths(listOf(path))
        countsTimestamp = 0L
        resetSearchIndex()
    }

    /**
     * Cached listings, category lists and recents are filtered rather than dropped, removing each
     * listed path and anything beneath it, so a deleted folder's contents vanish too. Folder stats
     * go through evictPaths.
     */
    fun invalidatePaths(paths: Collection<String>) {
        if (paths.isEmpty()) return
        val pathSet = paths.toHashSet()
        val prefixes = paths.map { "$it/" }
        fun isAffected(path: String): Boolean = path in pathSet || prefixes.any { path.startsWith(it) }
        generation++
        synchronized(listingCache) {
            for (key in listingCache.keys.toList()) {
                val cached = listingCache[key] ?: continue
                val kept = cached.entries.filter { !isAffected(it.path) }
                if (kept.size != cached.entries.size) listingCache[key] = CachedListing(cached.mtime, kept)
            }
        }
        for (category in categoryLists.keys.toList()) {
            val entries = categoryLists[category] ?: continue
            val kept = entries.filter { !isAffected(it.path) }
            if (kept.size != entries.size) categoryLists[category] = kept
        }
        val recents = recentFiles
        if (recents != null) {
            val kept = recents.filter { !isAffected(it.path) }
            if (kept.size != recents.size) recentFiles = kept
        }
        evictPaths(paths)
        countsTimestamp = 0L
        resetSearchIndex()
        // Bumping the version tells changeVersion collectors to reload.
        _changeVersion.value = _changeVersion.value + 1
    }

    internal fun resetSearchIndex() {
        searchIndex = null
        searchIndexComplete = false
    }

    /**
     * Returns null when counts are absent, never stamped, stamped in the future, or older than the
     * window: 2 seconds when forced, 15 seconds otherwise. Example: counts stamped 5 seconds ago
     * are returned normally but refused when forced.
     */
    private fun cachedCounts(forceRefresh: Boolean): Map<FileCategory, Int>? {
        val counts = categoryCounts ?: return null
        val timestamp = countsTimestamp
        if (timestamp == 0L) return null
        val age = System.currentTimeMillis() - timestamp
        val ttl = if (forceRefresh) 2000L else 15000L
        if (age < 0L || age >= ttl) return null
        return counts
    }

    /**
     * Counts each category in parallel. Returns null when every query failed or every count is
     * zero, so the caller walks the disk instead. Categories whose query failed are left out of
     * the map.
     */
    private suspend fun countsFromMediaStore(): Map<FileCategory, Int>? {
        return coroutineScope {
            val jobs = countedCategories.map { category ->
                async(Dispatchers.IO) { category to getCategoryCount(category) }
            }
            val results = jobs.awaitAll()
            if (results.none { it.second != null }) return@coroutineScope null
            val resolved = results.mapNotNull { (cat, count) -> count?.let { cat to it } }.toMap()
            if (resolved.values.sum() == 0) null else resolved
        }
    }

    /**
     * Checks the cache both before and after taking the mutex, so callers that waited on the lock
     * reuse the result just computed. The fallback walk counts up to 60000 visible files.
     * Categories outside countedCategories, such as OTHER, also get entries.
     */
    suspend fun categoryCounts(forceRefresh: Boolean): Map<FileCategory, Int> = withContext(Dispatchers.IO) {
        cachedCounts(forceRefresh)?.let { return@withContext it }
        mutex.withLock {
            cachedCounts(forceRefresh)?.let { return@withContext it }
            val fromStore = countsFromMediaStore()
            if (fromStore != null) {
                cacheCounts(fromStore)
                return@withLock fromStore
            }
            val counts = HashMap<FileCategory, Int>()
            for (category in countedCategories) counts[category] = 0
            val queue = ArrayDeque<File>()
            queue.addLast(File(externalRoot()))
            var visited = 0
            while (queue.isNotEmpty() && visited < 60000) {
                coroutineContext.ensureActive()
                val children = queue.removeLast().listFiles() ?: continue
                for (child in children) {
                    if (child.name.startsWith(".")) continue
                    if (child.isDirectory) {
                        if (child.name != "Android") queue.addLast(child)
                    } else {
                        val category = CategoryMatcher.categoryOf(child.name, false)
                        counts[category] = (counts[category] ?: 0) + 1
                        if (++visited >= 60000) break
                    }
                }
            }
            cacheCounts(counts)
            counts
        }
    }

    /**
     * indexAge is null when no index has ever been built. diskBytes sums the sizes of the files in
     * the cache folder.
     */
    suspend fun diagnostics(): StorageDiagnostics = withContext(Dispatchers.IO) {
        val indexAge = searchIndexTime.takeIf { it > 0L }
            ?.let { (System.currentTimeMillis() - it).coerceAtLeast(0L) }
        val cached = listingCache.size
        val cats = categoryLists.values.sumOf { it.size }
        val recents = recentFiles?.size ?: 0
        val search = searchIndex?.size ?: 0
        var diskBytes = 0L
        cacheDir.listFiles()?.forEach { diskBytes += it.length() }
        StorageDiagnostics(cached, cats, recents, search, indexAge, diskBytes, changeVersion.value, mediaObserver != null, refreshTrigger?.isActive == true)
    }

    /**
     * Asks MediaStore for at least 200 files, so the cached list is useful for larger limits too,
     * then returns the first limit. The fallback lists five common folders without recursing and
     * sorts all hits newest first.
     */
    suspend fun recentFiles(limit: Int): List<FileEntry> = withContext(Dispatchers.IO) {
        val fromStore = queryRecentFiles(max(limit, 200))
        if (fromStore != null) {
            cacheRecents(fromStore)
            return@withContext fromStore.take(limit)
        }
        val root = externalRoot()
        val folders = listOf(root, "$root/Download", "$root/DCIM", "$root/Pictures", "$root/Documents")
        val found = ArrayList<FileEntry>()
        for (folder in folders) {
            try {
                File(folder).listFiles()?.forEach { file ->
                    if (file.isFile && !file.name.startsWith(".")) found.add(toEntry(file))
                }
            } catch (_: Throwable) {
            }
        }
        val sorted = found.sortedByDescending { it.lastModified }
        cacheRecents(sorted)
        sorted.take(limit)
    }

    /**
     * Returns only files, depth-first, skipping dot entries and Android folders, and stops at
     * limit.
     */
    suspend fun scanAllFiles(limit: Int = 60000): List<FileEntry> {
        return withContext(Dispatchers.IO) {
            val out = ArrayList<FileEntry>()
            val queue = ArrayDeque<File>()
            queue.addLast(File(externalRoot()))
            while (queue.isNotEmpty() && out.size < limit) {
                coroutineContext.ensureActive()
                val children = queue.removeLast().listFiles() ?: continue
                for (child in children) {
                    if (child.name.startsWith(".")) continue
                    if (child.isDirectory) {
                        if (child.name == "Android") continue
                        queue.addLast(child)
                    } else {
                        out.add(toEntry(child))
                        if (out.size >= limit) break
                    }
                }
            }
            out
        }
    }

    /**
     * Returns immediately when an index exists and is younger than 45 seconds. The walk stores
     * files and folders alike. The cap is checked per folder, so the list can end slightly above
     * searchIndexCap.
     */
    suspend fun buildSearchIndex(root: String = externalRoot()) {
        withContext(Dispatchers.IO) {
            if (searchIndex != null && System.currentTimeMillis() - searchIndexTime < 45000L) return@withContext
            val out = ArrayList<FileEntry>()
            val queue = ArrayDeque<File>()
            queue.addLast(File(root))
            while (queue.isNotEmpty() && out.size < searchIndexCap) {
                coroutineContext.ensureActive()
                val children = queue.removeLast().listFiles() ?: continue
                for (child in children) {
                    val name = child.name
                    if (name.startsWith(".")) continue
                    if (child.isDirectory && name == "Android") continue
                    out.add(toEntry(child))
                    if (child.isDirectory) queue.addLast(child)
                }
            }
            // Complete only when no folder is left unvisited.
            searchIndexComplete = queue.isEmpty()
            searchIndex = out
            searchIndexTime = System.currentTimeMillis()
        }
    }

    /**
     * Sums bytes and counts per category over up to 200000 visible files, skipping Android and
     * excluded folders, and keeps the topCount largest files.
     */
    suspend fun analyze(
        root: String,
        topCount: Int = 20,
        excluded: Collection<String> = emptyList(),
    ): StorageAnalysis = withContext(Dispatchers.IO) {
        val excludedSet = excludedPathSet(excluded)
        val bytesByCategory = HashMap<FileCategory, Long>()
        val countByCategory = HashMap<FileCategory, Int>()
        val largest = ArrayList<FileEntry>()
        val queue = ArrayDeque<File>()
        queue.addLast(File(root))
        var visited = 0
        var totalBytes = 0L
        while (queue.isNotEmpty() && visited < 200000) {
            coroutineContext.ensureActive()
            val children = queue.removeLast().listFiles() ?: continue
            for (child in children) {
                if (child.name.startsWith(".")) continue
                if (child.isDirectory) {
                    if (child.name != "Android" && !isExcluded(child.absolutePath, excludedSet)) {
                        queue.addLast(child)
                    }
                } else {
                    val length = child.length()
                    val category = CategoryMatcher.categoryOf(child.name, false)
                    bytesByCategory[category] = (bytesByCategory[category] ?: 0L) + length
                    countByCategory[category] = (countByCategory[category] ?: 0) + 1
                    totalBytes += length
                    largest.add(toEntry(child))
                    // Keep the working list small by trimming it to the largest files now and then.
                    if (largest.size > 400) {
                        // When the list passes 400 entries it is sorted and cut back, e.g. to 20
                        // for the default topCount.
                        largest.sortByDescending { it.sizeBytes }
                        while (largest.size > topCount) largest.removeAt(largest.size - 1)
                    }
                    if (++visited >= 200000) break
                }
            }
        }
        largest.sortByDescending { it.sizeBytes }
        StorageAnalysis(totalBytes, bytesByCategory, countByCategory, largest.take(topCount))
    }

    /**
     * Elevated paths bypass the cache. For local folders, a cached result is used while the
     * folder's own mtime is unchanged; changes deeper down rely on evictPaths. count includes
     * hidden direct children, while bytes excludes hidden files. Only non-negative byte totals are
     * cached.
     */
    suspend fun folderStats(path: String): FolderStats {
        return withContext(Dispatchers.IO) {
            val elevated = elevatedAccess
            if (elevated != null && elevated.canAccess(path)) return@withContext elevatedFolderStats(path)
            val dir = File(path)
            if (!dir.isDirectory) return@withContext FolderStats(-1L, -1)
            val mtime = try { dir.lastModified() } catch (_: Throwable) { 0L }
            val cached = statsCache[path]
            if (cached != null && cached.mtime == mtime) return@withContext cached.stats
            val children = try { dir.listFiles() } catch (_: Throwable) { null } ?: return@withContext FolderStats(-1L, -1)
            val bytes = directorySize(dir)
            val stats = FolderStats(bytes, children.size)
            if (bytes >= 0) statsCache[path] = CachedStats(mtime, stats)
            stats
        }
    }

    /**
     * Never throws for missing or unreadable folders. Each problem becomes an empty listing with a
     * message.
     */
    private fun listLocalDirectory(path: String): FolderListing {
        val target = File(path)
        if (!target.exists()) return FolderListing(emptyList(), true, "This location no longer exists.")
        if (!target.isDirectory) return FolderListing(emptyList(), true, "Not a folder.")
        val files = target.listFiles()
            ?: return FolderListing(emptyList(), true, "Can't access this folder. Grant storage access to browse it.")
        val entries = files.map { toEntry(it) }
        return FolderListing(entries, true)
    }

    /**
     * Three branches. Content URIs list once. Elevated paths wait 1.2 seconds for a quick result,
     * otherwise emit the local view marked incomplete and wait up to 18 more seconds for the same
     * job, cancelling it on timeout. Local paths emit the cached entries, then a fresh listing;
     * distinctUntilChanged drops the second when it is equal.
     */
    fun listDirectory(path: String): Flow<FolderListing> {
        if (localStorage.isContentUri(path)) {
            return flow { emit(localStorage.list(path)) }.flowOn(Dispatchers.IO)
        }
        val elevated = elevatedAccess
        if (elevated != null && elevated.canAccess(path)) {
            return flow {
                val pending = scope.async { elevatedAccess?.listDirectory(path) }
                val quick = withTimeoutOrNull(1200L) { pending.await() }
                if (quick != null) {
                    emit(quick.copy(elevated = true, complete = true))
                    return@flow
                }
                // Show the local view while the slower elevated listing finishes.
                emit(listLocalDirectory(path).copy(elevated = true, complete = false))
                val full = withTimeoutOrNull(18000L) { pending.await() }
                if (full == null) {
                    pending.cancel()
                } else {
                    emit(full.copy(elevated = true, complete = true))
                }
            }.flowOn(Dispatchers.IO)
        }
        return channelFlow {
            val cached = listingCache[path]
            if (cached != null) send(FolderListing(cached.entries, true))
            // The generation check skips caching when an invalidation happened during the listing,
            // since that listing may predate the change.
            val startGeneration = generation
            val listing = listLocalDirectory(path)
            if (listing.error == null && startGeneration == generation) {
                val mtime = try { File(path).lastModified() } catch (_: Throwable) { 0L }
                cacheListing(path, CachedListing(mtime, listing.entries))
            }
            send(listing)
        }.flowOn(Dispatchers.IO).distinctUntilChanged()
    }

    /**
     * Same source order as listDirectory, but one result. Elevated access gets 18 seconds; if the
     * local listing reports an error, an available elevated lister is tried before returning the
     * error.
     */
    suspend fun listOnce(path: String): FolderListing = withContext(Dispatchers.IO) {
        if (localStorage.isContentUri(path)) return@withContext localStorage.list(path)
        val elevated = elevatedAccess
        if (elevated != null && elevated.canAccess(path)) {
            val listing = elevatedListing(path)
            if (listing != null) return@withContext listing
        }
        val local = listLocalDirectory(path)
        if (local.error != null) {
            getElevatedOrNull()?.listDirectory(path)?.let { return@withContext it }
        }
        local
    }

    /**
     * One row per visible top-level child with a positive size. Folders are measured by
     * directorySize, so unreadable ones (-1) and empty ones drop out. Largest first.
     */
    suspend fun folderBreakdown(root: String, excluded: Collection<String>): List<SortableItem> {
        return withContext(Dispatchers.IO) {
            val excludedSet = excludedPathSet(excluded)
            val children = File(root).listFiles() ?: return@withContext emptyList()
            val rows = ArrayList<SortableItem>(children.size)
            for (child in children) {
                coroutineContext.ensureActive()
                if (child.name.startsWith(".")) continue
                if (child.isDirectory && child.name == "Android") continue
                if (isExcluded(child.absolutePath, excludedSet)) continue
                val size = if (child.isDirectory) directorySize(child, excludedSet) else child.length()
                if (size > 0L) rows.add(SortableItem(child.name, child.absolutePath, child.isDirectory, size))
            }
            rows.sortByDescending { it.sizeBytes }
            rows
        }
    }

    /**
     * The predicate sees only files. Walking stops once limit matches are found.
     */
    suspend fun findFiles(root: String, limit: Int, matches: (FileEntry) -> Boolean): List<FileEntry> {
        return withContext(Dispatchers.IO) {
            val out = ArrayList<FileEntry>()
            val queue = ArrayDeque<File>()
            queue.addLast(File(root))
            while (queue.isNotEmpty() && out.size < limit) {
                coroutineContext.ensureActive()
                val children = queue.removeLast().listFiles() ?: continue
                for (child in children) {
                    if (child.name.startsWith(".")) continue
                    if (child.isDirectory) {
                        if (child.name != "Android") queue.addLast(child)
                    } else {
                        val entry = toEntry(child)
                        if (matches(entry)) {
                            out.add(entry)
                            if (out.size >= limit) break
                        }
                    }
                }
            }
            out
        }
    }

    /**
     * Uses the index when present, without checking its age, and otherwise walks up to 60000
     * files. Folders are filtered out either way.
     */
    suspend fun largestFiles(limit: Int): List<FileEntry> {
        return withContext(Dispatchers.IO) {
            (searchIndex ?: scanAllFiles())
                .filter { !it.isDirectory }
                .sortedByDescending { it.sizeBytes }
                .take(limit)
        }
    }

    /**
     * Trims whitespace and trailing slashes and drops blanks, e.g. " /a/b/ " becomes "/a/b", so
     * isExcluded can compare plain prefixes.
     */
    private fun excludedPathSet(excluded: Collection<String>): Set<String> =
        excluded.asSequence().map { it.trim().trimEnd('/') }.filter { it.isNotBlank() }.toSet()

    /**
     * Only a null MediaStore result falls back to the index, and the index is not built here. An
     * empty MediaStore list is returned as it is.
     */
    suspend fun searchQuery(query: UnderstoodQuery, limit: Int = 400): List<FileEntry> {
        return withContext(Dispatchers.IO) {
            querySearch(query, limit) ?: filterByQuery(searchIndex ?: emptyList(), query, limit)
        }
    }

    /**
     * Example: "  Café  Menu " is normalized to "cafe  menu" and split to [cafe, menu].
     */
    fun searchTerms(query: String): List<String> {
        val normalized = normalizeName(query.trim())
        return WHITESPACE.split(normalized, 0).filter { it.isNotEmpty() }
    }

    private fun stripPercent(value: String): String = value.replace("%", "")

    /**
     * On API 30 and later, all-files access is required. Before that, a granted
     * WRITE_EXTERNAL_STORAGE (result 0) is enough.
     */
    fun hasStorageAccess(): Boolean {
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager()
        }
        return ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0
    }

    /**
     * MD5 over at most hashCap bytes (8388608 = 8 MiB by default), returned as lowercase hex. Two
     * files that agree in their first hashCap bytes and in length get the same value. Returns null
     * when the file cannot be read.
     */
    fun quickHash(file: File, hashCap: Long = 8388608L): String? {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(65536)
                var remaining = hashCap
                while (remaining > 0L) {
                    // Each read asks for no more than what is left of the budget, so exactly
                    // hashCap bytes are hashed from longer files.
                    val read = input.read(buffer, 0, min(65536L, remaining).toInt())
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    remaining -= read
                }
            }
            // The length is mixed in so files that share a prefix but differ in size hash apart.
            digest.update(file.length().toString().toByteArray(Charsets.UTF_8))
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Falls back to the usual primary-user path when the platform returns null.
     */
    fun externalRoot(): String {
        return Environment.getExternalStorageDirectory()?.absolutePath ?: "/storage/emulated/0"
    }

    /**
     * Matches a path that equals an excluded entry or sits under it on a slash boundary: with
     * "/a/b" excluded, "/a/b/c" matches and "/a/bc" does not.
     */
    private fun isExcluded(path: String, excluded: Set<String>): Boolean {
        if (excluded.isEmpty()) return false
        val normalized = path.trimEnd('/')
        return excluded.any { normalized == it || normalized.startsWith("$it/") }
    }

    /**
     * A segment counts as hidden when it starts with a dot and is longer than one character:
     * "/a/.x" is hidden, "/a/./b" is not.
     */
    private fun isHiddenPath(path: String): Boolean {
        return path.split('/').any { segment -> segment.length > 1 && segment.startsWith(".") }
    }

    /**
     * Substring match for every term, in any order. An empty term list matches everything.
     */
    private fun matchesAllTermsOf(name: String, terms: List<String>): Boolean {
        return terms.all { name.contains(it) }
    }

    /**
     * Returns an entry only when the lister yields a local File that exists.
     */
    fun elevatedLocalEntry(entry: FileEntry): FileEntry? {
        val file = elevatedAccess?.openLocalFile(entry)?.takeIf { it.exists() } ?: return null
        return toEntry(file)
    }

    fun documentLocalEntry(entry: FileEntry): FileEntry? {
        val file = localStorage.localFileFor(entry)?.takeIf { it.exists() } ?: return null
        return toEntry(file)
    }

    /**
     * Scores 3 for an exact match, 2 for a prefix and 1 otherwise. The caller has already filtered
     * out non-matches.
     */
    private fun rank(name: String, needle: String): Int {
        if (name == needle) return 3
        if (name.startsWith(needle)) return 2
        return 1
    }

    // Lowercases and, only when non-ASCII characters are present, strips accents.
    private fun normalizeName(name: String): String {
        val lowered = name.lowercase(Locale.ROOT)
        for (ch in lowered) {
            if (ch < '\u0080') continue
            // NFD splits accented letters into a base letter and combining marks, and removing the
            // marks turns "é" into "e". The loop returns at the first non-ASCII character, so
            // ASCII-only names skip normalization.
            return COMBINING_MARKS.replace(Normalizer.normalize(lowered, Normalizer.Form.NFD), "")
        }
        return lowered
    }

    fun addDocumentTree(uri: Uri) = localStorage.addDocumentTree(uri)

    /**
     * On any change it bumps changeVersion, drops the search index and schedules a recount 500 ms
     * later; the debounce merges bursts of change events.
     */
    private val mediaStoreObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            _changeVersion.value++
            resetSearchIndex()
            invalidateAndRefresh(500L)
        }
    }


    /**
     * Unlike the private overload, a timeout throws TimeoutCancellationException instead of
     * returning null. The work runs as a child of coroutineScope, which cancels it on the way out.
     */
    suspend fun elevatedListing(access: DirectoryLister, path: String, timeoutMs: Long): FolderListing? =
        coroutineScope {
            val work = async(Dispatchers.IO) { access.listDirectory(path) }
            withTimeout(timeoutMs) { work.await() }
        }


    /**
     * Returns null only when there is no lister or the lister itself returns null.
     */
    suspend fun listDirectory(path: String, timeoutMs: Long): FolderListing? = withContext(Dispatchers.IO) {
        val work = async { elevatedAccess?.listDirectory(path) }
        val listing = withTimeoutOrNull(timeoutMs) { work.await() }
        if (listing != null) return@withContext listing
        // The listing did not arrive in time; keep waiting for the same work.
        val late = async { work.await() }
        late.await()
    }


    /**
     * Builds the index if it is missing or stale, then returns matching entries newest first. A
     * limit of zero or less returns at once without building.
     */
    suspend fun filterSearchIndex(
        root: String,
        limit: Int,
        predicate: (FileEntry) -> Boolean
    ): List<FileEntry> = withContext(Dispatchers.IO) {
        if (limit <= 0) return@withContext emptyList()
        buildSearchIndex(root)
        (searchIndex ?: emptyList())
            .asSequence()
            .filter(predicate)
            .sortedByDescending { it.lastModified }
            .take(limit)
            .toList()
    }


    /**
     * Walks up to 100000 visible files, skipping empty ones. Files are hashed only when another
     * file has the same size, and groups of two or more with equal hashes are kept. Unreadable
     * files drop out. Example: 10 MB × 3 (30 MB) sorts ahead of 12 MB × 2 (24 MB).
     */
    suspend fun findDuplicates(root: String): List<DuplicateGroup> = withContext(Dispatchers.IO) {
        // Files are first grouped by size; only same-size files get hashed.
        val bySize = HashMap<Long, MutableList<File>>()
        val queue = ArrayDeque<File>()
        queue.addLast(File(root))
        var scanned = 0
        while (queue.isNotEmpty() && scanned < 100000) {
            ensureActive()
            val children = queue.removeLast().listFiles() ?: continue
            for (file in children) {
                if (file.name.startsWith(".")) continue
                if (file.isDirectory) {
                    if (file.name != "Android") {
                        queue.addLast(file)
                    }
                } else {
                    val length = file.length()
                    if (length > 0L) {
                        bySize.getOrPut(length) { ArrayList() }.add(file)
                    }
                    scanned++
                }
            }
        }
        val groups = ArrayList<DuplicateGroup>()
        for ((fileSize, files) in bySize) {
            if (files.size >= 2) {
                ensureActive()
                val byHash = HashMap<String, MutableList<File>>()
                for (file in files) {
                    val hash = quickHash(file) ?: continue
                    byHash.getOrPut(hash) { ArrayList() }.add(file)
                }
                for (sameHash in byHash.values) {
                    if (sameHash.size >= 2) {
                        groups.add(DuplicateGroup(fileSize, sameHash.map { toEntry(it) }))
                    }
                }
            }
        }
        // Groups wasting the most space come first.
        groups.sortedByDescending { it.sizeBytes * it.files.size }
    }


    /**
     * A MediaStore result is used when it is non-empty, or for image, video and audio even when
     * empty, because those tables are definitive. Other empty or failed results fall back to a
     * walk that stops at limit matches or 200000 files. Either way the list is cached.
     */
    suspend fun listCategory(category: FileCategory, limit: Int): List<FileEntry> = withContext(Dispatchers.IO) {
        val mediaCategory = category == FileCategory.IMAGE ||
            category == FileCategory.VIDEO ||
            category == FileCategory.AUDIO
        var indexed = queryCategory(category, limit)
        if (indexed != null && (indexed.isNotEmpty() || mediaCategory)) {
            if (category == FileCategory.VIDEO) {
                indexed = mergeVideos(indexed, limit)
            }
            cacheCategory(category, indexed)
            return@withContext indexed
        }

        // No usable MediaStore result: walk the storage root instead.
        val results = ArrayList<FileEntry>()
        val queue = ArrayDeque<File>()
        queue.addLast(File(externalRoot()))
        var scanned = 0
        while (queue.isNotEmpty() && results.size < limit && scanned < 200000) {
            ensureActive()
            val children = queue.removeLast().listFiles() ?: continue
            for (file in children) {
                if (file.name.startsWith(".")) continue
                if (file.isDirectory) {
                    if (file.name != "Android") {
                        queue.addLast(file)
                    }
                } else {
                    scanned++
                    if (CategoryMatcher.categoryOf(file.name, false) == category) {
                        results.add(toEntry(file))
                        if (results.size >= limit) {
                            break
                        }
                    }
                }
            }
        }
        val sorted = results.sortedByDescending { it.lastModified }
        cacheCategory(category, sorted)
        sorted
    }


    /**
     * Sends a fresh listing of one folder, not its subfolders, after each create, delete, move or
     * finished write. No listing is sent before the first event. If watching cannot start, the
     * flow stays open with no emissions until cancelled, and awaitClose stops the observer.
     */
    private fun fileObserverTicks(path: String, showHidden: Boolean): Flow<FolderListing> = callbackFlow {
        val directory = File(path)

        // Sends a fresh listing of the watched directory.
        fun publish(force: Boolean) {
            // Hidden entries are removed unless showHidden or force is true.
            trySend(listLocalDirectory(directory.path).let { if (showHidden || force) it else it.copy(entries = it.entries.filter { e -> !e.isHidden }) })
        }

        val observer = object : FileObserver(
            path,
            FileObserver.CREATE or FileObserver.DELETE or FileObserver.MOVED_TO or FileObserver.MOVED_FROM or FileObserver.CLOSE_WRITE
        ) {
            override fun onEvent(event: Int, affectedPath: String?) {
                publish(false)
            }
        }

        val watching = try {
            observer.startWatching()
            true
        } catch (error: SecurityException) {
            false
        } catch (error: IllegalArgumentException) {
            false
        }
        awaitClose {
            if (watching) {
                observer.stopWatching()
            }
        }
    }

    /**
     * Walks the tree below [rootPath] and emits ranked matches for [query], every 40 new matches and once at the end.
     * A recent complete in-memory index is used instead of walking when available.
     */
    fun search(query: String, limit: Int, rootPath: String): Flow<List<FileEntry>> = flow {
        if (query.isBlank()) {
            emit(emptyList())
            return@flow
        }
        val tokens = searchTerms(query)
        if (tokens.isEmpty()) {
            emit(emptyList())
            return@flow
        }
        // The index is reused only when it is complete and younger than 45 seconds; a partial
        // index could miss matches.
        val cached = searchIndex
        if (cached != null && searchIndexComplete && System.currentTimeMillis() - searchIndexTime < 45_000L) {
            emit(rankByTerms(cached, tokens, limit))
            return@flow
        }

        // The walk also collects every visible entry, up to searchIndexCap, so a full search
        // leaves behind a reusable index.
        val index = ArrayList<FileEntry>()
        val matches = ArrayList<FileEntry>()
        val stack = ArrayDeque<File>()
        stack.addLast(File(rootPath))
        var sinceEmit = 0

        while (stack.isNotEmpty()) {
            currentCoroutineContext().ensureActive()
            val dir = stack.removeLast()
            val children = dir.listFiles() ?: continue
            for (child in children) {
                val name = child.name
                // Skip hidden entries and the Android system folder
                if (name.startsWith(".") || (child.isDirectory && name == "Android")) continue

                val entry = toEntry(child)
                if (index.size < searchIndexCap) index.add(entry)
                if (child.isDirectory) stack.addLast(child)

                // Once limit matches are found, matching stops, but the walk continues so the
                // index can still be completed.
                if (matches.size < limit && matchesAllTermsOf(normalizeName(name), tokens)) {
                    matches.add(entry)
                    sinceEmit++
                    if (sinceEmit >= 40) {
                        emit(rankByTerms(matches, tokens, limit))
                        sinceEmit = 0
                    }
                }
            }
        }

        // The walk only counts as a complete index when it did not hit the size cap
        if (index.size < searchIndexCap) {
            searchIndexComplete = true
            searchIndex = index
            searchIndexTime = System.currentTimeMillis()
        }
        // The final emission covers matches found since the last batch of 40, or an empty list
        // when nothing matched.
        emit(rankByTerms(matches, tokens, limit))
    }


    /**
     * ANDs one LIKE per token, newest first. Each row is re-checked against the normalized name,
     * so only names containing every normalized token are kept. Cancellation is rethrown so it
     * propagates; any other failure gives an empty list.
     */
    private suspend fun searchMediaStoreNames(tokens: List<String>, limit: Int): List<FileEntry> =
        withContext(Dispatchers.IO) {
            if (tokens.isEmpty() || limit <= 0) return@withContext emptyList()

            val selectionParts = tokens.map { "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?" } + getHiddenFilter()
            val args = tokens.map { "%" + stripPercent(it) + "%" }.toTypedArray()
            val projection = arrayOf(
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED
            )
            val uri: Uri = MediaStore.Files.getContentUri("external")

            runCatching {
                val out = ArrayList<FileEntry>(minOf(limit, 256))
                context.contentResolver.query(
                    uri,
                    projection,
                    selectionParts.joinToString(" AND "),
                    args,
                    MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
                )?.use { c ->
                    val pathIdx = c.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                    val nameIdx = c.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                    val sizeIdx = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                    val modIdx = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)

                    if (pathIdx >= 0) {
                        while (c.moveToNext() && out.size < limit) {
                            ensureActive()
                            val p = c.getString(pathIdx)
                            if (p == null || isHiddenPath(p)) continue
                            val f = File(p)
                            if (!f.isFile) continue

                            val name = toDisplayName(p, if (nameIdx >= 0) c.getString(nameIdx) else null)
                            if (!matchesAllTermsOf(normalizeName(name), tokens)) continue

                            val size = if (sizeIdx >= 0) c.getLong(sizeIdx) else f.length()
                            val modified = if (modIdx >= 0) c.getLong(modIdx) * 1000L else f.lastModified()

                            out.add(
                                FileEntry(
                                    path = p,
                                    name = name,
                                    id = p,
                                    parentPath = f.parent,
                                    isDirectory = false,
                                    sizeBytes = size,
                                    lastModified = modified,
                                    mimeType = CategoryMatcher.mimeOf(name),
                                    category = CategoryMatcher.categoryOf(name, false),
                                    isHidden = false,
                                    source = EntryKind.FILE
                                )
                            )
                        }
                    }
                }
                out
            }.getOrElse { e ->
                if (e is CancellationException) throw e
                emptyList()
            }
        }


    /**
     * Answers an understood query from MediaStore first, then from the in-memory index.
     */
    suspend fun searchUnderstood(understood: UnderstoodQuery, limit: Int): List<FileEntry> =
        withContext(Dispatchers.IO) {
            if (understood.isEmpty()) return@withContext emptyList()
            if (limit <= 0) return@withContext emptyList()

            val fromMediaStore = querySearch(understood, limit)
            // Unlike searchQuery, an empty MediaStore result also falls back to the index.
            if (!fromMediaStore.isNullOrEmpty()) return@withContext fromMediaStore

            buildSearchIndex(externalRoot())
            ensureActive()
            filterByQuery(searchIndex ?: emptyList(), understood, limit)
        }


    /**
     * Most recently modified indexed files, capped by [limit] and the index size.
     */
    suspend fun semanticIndexCandidates(limit: Int): List<FileEntry> =
        withContext(Dispatchers.IO) {
            if (limit <= 0) return@withContext emptyList()
            // Ensures a fresh index first. Folders are dropped and the result is capped by both
            // limit and searchIndexCap.
            buildSearchIndex(externalRoot())
            (searchIndex ?: emptyList())
                .asSequence()
                .filterNot { it.isDirectory }
                .sortedWith(compareByDescending { it.lastModified })
                .take(limit.coerceAtMost(searchIndexCap))
                .toList()
        }


    companion object {

        /**
         * The categories counted by countsFromMediaStore and pre-filled with zero by the fallback
         * walk in categoryCounts.
         */
        val countedCategories: List<FileCategory> = listOf(
            FileCategory.IMAGE,
            FileCategory.VIDEO,
            FileCategory.AUDIO,
            FileCategory.PDF,
            FileCategory.EBOOK,
            FileCategory.PRESENTATION,
            FileCategory.DOCUMENT,
            FileCategory.ARCHIVE,
            FileCategory.APK,
            FileCategory.CODE,
            FileCategory.TEXT,
        )

        val MAX_RESULTS: Int = 4040

        /**
         * Splits on runs of whitespace, so repeated spaces give no empty terms.
         */
        private val WHITESPACE = Regex("\\s+")

        /**
         * Matches nonspacing combining marks (Unicode category Mn), which NFD separates from base
         * letters.
         */
        private val COMBINING_MARKS = Regex("\\p{Mn}+")

        /**
         * The raw column name of MediaStore's display-name column, used in selections and
         * projections.
         */
        private const val DISPLAY_NAME = "_display_name"

        /**
         * The first line of every cache file. Changing it makes existing files unreadable, so they
         * are ignored until rewritten.
         */
        private const val CACHE_MAGIC = "FYLO_CACHE_V1"

        /**
         * Maximum age in milliseconds for a cache file, compared with the save time stored on its
         * second line.
         */
        private const val CACHE_TTL = 7776000000L
    }
}
