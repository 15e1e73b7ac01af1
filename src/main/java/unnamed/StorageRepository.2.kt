package unnamed

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.util.Collections

/**
 * Access-ordered map: a get or put moves the entry to the newest end, and once more than 128
 * entries are held, the least recently used one is dropped.
 */
private class RecentEntryCache : LinkedHashMap<String, CachedListing>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedListing>): Boolean = size > 128
}

/**
 * Same access-order eviction as RecentEntryCache, with room for 512 entries.
 */
private class ThumbnailCache : LinkedHashMap<String, CachedStats>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedStats>): Boolean =
        size > 512
}

class StorageRepository(
    private val context: Context,
    private val elevatedAccess: ElevatedFileAccess
) {
    private val refreshTrigger = MutableStateFlow(0)
    private var searchIndex: List<FileEntry>? = null

    // O(1) get/put with access-order; evicts oldest entries when above capacity.
    private val folderCache = Collections.synchronizedMap(RecentEntryCache())
    /**
     * In access-order mode even a read reorders the map, so reads need the lock too.
     */
    private val categoryCache = Collections.synchronizedMap(RecentEntryCache())

    private val thumbnailCache = Collections.synchronizedMap(ThumbnailCache())

    private val mediaStoreObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // A StateFlow only emits distinct values, so incrementing makes sure collectors see a
            // change.
            refreshTrigger.value++
            resetSearchIndex()
            scheduleRefresh(500L)
        }
    }

    suspend fun elevatedListing(access: ElevatedFileAccess, path: String, timeoutMs: Long): DirectoryListing =
        coroutineScope {
            val work = async(Dispatchers.IO) { access.listDirectory(path) }
            val result = withTimeout(timeoutMs) { work.await() }
            result
        }

    suspend fun listDirectory(path: String, timeoutMs: Long): DirectoryListing = withContext(Dispatchers.IO) {
        val work = async { elevatedAccess.listDirectory(path) }
        // A timeout here only stops this wait. The work keeps running, and the listing is still
        // returned however late it arrives.
        val listing = withTimeoutOrNull(timeoutMs) { work.await() }
        if (listing != null) return@withContext listing
        // The listing did not arrive in time; keep waiting for the same work.
        val late = async { work.await() }
        late.await()
    }

    suspend fun filterSearchIndex(
        root: String,
        limit: Int,
        predicate: (FileEntry) -> Boolean
    ): List<FileEntry> = withContext(Dispatchers.IO) {
        // A limit of zero or less returns at once, without building the index.
        if (limit <= 0) return@withContext emptyList()
        ensureSearchIndex(root)
        (searchIndex ?: emptyList())
            .asSequence()
            .filter(predicate)
            .sortedByDescending { it.lastModified }
            .take(limit)
            .toList()
    }

    suspend fun findDuplicates(root: String): List<DuplicateGroup> = withContext(Dispatchers.IO) {
        // Files are first grouped by size; only same-size files get hashed.
        val bySize = HashMap<Long, MutableList<File>>()
        val queue = ArrayDeque<File>()
        queue.addLast(File(root))
        var scanned = 0
        // The cap counts files, not directories. It is checked only between directories, so one
        // large directory can push past it.
        while (queue.isNotEmpty() && scanned < 100000) {
            ensureActive()
            // addLast with removeLast makes this a stack, so the walk is depth-first. Unreadable
            // directories are skipped.
            val children = queue.removeLast().listFiles() ?: continue
            for (file in children) {
                if (file.name.startsWith(".")) continue
                if (file.isDirectory) {
                    // "Android" directories are skipped at every depth, not just at the root.
                    if (file.name != "Android") {
                        queue.addLast(file)
                    }
                } else {
                    val length = file.length()
                    // Empty files are counted but never grouped, since they would all match each
                    // other.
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
                    // Files that cannot be hashed are left out of every group.
                    val hash = hashFile(file) ?: continue
                    byHash.getOrPut(hash) { ArrayList() }.add(file)
                }
                for (sameHash in byHash.values) {
                    if (sameHash.size >= 2) {
                        groups.add(DuplicateGroup(fileSize, sameHash.map { toFileEntry(it) }))
                    }
                }
            }
        }
        // Groups wasting the most space come first.
        groups.sortedByDescending { it.fileSize * it.files.size }
    }

    suspend fun listCategory(category: FileCategory, limit: Int): List<FileEntry> = withContext(Dispatchers.IO) {
        val mediaCategory = category == FileCategory.IMAGE ||
            category == FileCategory.VIDEO ||
            category == FileCategory.AUDIO
        var indexed = queryMediaStore(category, limit)
        // A null result means MediaStore gave nothing usable. An empty result is accepted for
        // media categories, but other categories fall back to the file walk.
        if (indexed != null && (indexed.isNotEmpty() || mediaCategory)) {
            if (category == FileCategory.VIDEO) {
                indexed = loadVideoDetails(indexed, limit)
            }
            cacheCategory(category, indexed)
            return@withContext indexed
        }

        // No usable MediaStore result: walk the storage root instead.
        val results = ArrayList<FileEntry>()
        val queue = ArrayDeque<File>()
        queue.addLast(File(defaultRoot()))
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
                    if (FileTypeDetector.categoryOf(file.name, false) == category) {
                        results.add(toFileEntry(file))
                        if (results.size >= limit) {
                            break
                        }
                    }
                }
            }
        }
        // This holds the first matches in walk order, not the newest files overall.
        val sorted = results.sortedByDescending { it.lastModified }
        cacheCategory(category, sorted)
        sorted
    }

    private fun fileObserverTicks(path: String, showHidden: Boolean): Flow<DirectoryListing> = callbackFlow {
        val directory = File(path)

        // Sends a fresh listing of the watched directory.
        fun publish(force: Boolean) {
            // trySend never suspends on the observer thread. A listing is dropped if the channel
            // cannot take it.
            trySend(readListing(directory, path, showHidden, force))
        }

        val observer = object : FileObserver(
            path,
            FileObserver.CREATE or FileObserver.DELETE or FileObserver.MOVED_TO or FileObserver.MOVED_FROM or FileObserver.CLOSE_WRITE
        ) {
            override fun onEvent(event: Int, affectedPath: String?) {
                publish(false)
            }
        }

        // If watching cannot start, the flow stays open but never emits.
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
}
