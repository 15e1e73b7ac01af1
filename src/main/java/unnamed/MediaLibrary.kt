/*
 * Maps string object ids onto a browsable tree of media containers and items, drawn from two
 * sources: MediaStore query results cached per kind, and directory listings under configured
 * storage roots. getObject, listChildren, findItem and searchItems parse an id's leading letter to
 * pick the branch, and each applies the current ListFilterState before any work. getSnapshot turns
 * one MediaStore query into a sorted item list, an id index and folder buckets, and keeps them for
 * a minute. getRoots holds the normalized root list that isAllowedPath checks every exposed path
 * against, together with the isLocked callback.
 */
package unnamed

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import unnamed.MediaKind.AUDIO
import unnamed.MediaKind.IMAGE
import unnamed.MediaKind.VIDEO

/**
 * Browses MediaStore collections and configured filesystem roots.
 *
 * Object ids: "0" is the root, "f" the files root, a single kind code a kind container,
 * "L<kind>" all items of a kind, "B<kind><path>" a folder bucket, "D<path>" a directory,
 * "M<kind><id>" a MediaStore item and "X<path>" a plain file. Paths are Base64 encoded.
 */
class MediaLibrary(
    private val context: Context,
    private val settings: () -> ListFilterState,
    private val labels: () -> DlnaLabels,
    private val roots: () -> List<StorageRoot>,
    private val isLocked: (String) -> Boolean,
) {
    /**
     * Per-kind snapshots; an entry is reused while younger than the age checked in getSnapshot and
     * dropped only by clearCache.
     */
    private val cache = ConcurrentHashMap<MediaKind, Snapshot>()

    /**
     * Written by getRoots and read on any calling thread; volatile makes a refreshed list visible
     * to other threads.
     */
    @Volatile
    private var rootsCache: List<StorageRoot> = emptyList()

    /**
     * Zero means never refreshed, so the next getRoots call always reloads.
     */
    @Volatile
    private var lastRefreshMillis = 0L

    /**
     * Resolves one id into its own container or item, using the same filter checks as listChildren
     * so an object hidden from listings also cannot be fetched directly.
     */
    fun getObject(objectId: String): LibraryObject? {
        val filter = settings()
        val currentLabels = labels()
        // The root's child count is the number of entries listChildren would return, so it follows
        // the filter.
        if (objectId == ROOT_OBJECT_ID) {
            val rootChildren = listChildren(ROOT_OBJECT_ID).orEmpty()
            return LibraryContainer(
                objectId = ROOT_OBJECT_ID,
                parentId = PARENT_OBJECT_ID,
                title = currentLabels.rootTitle,
                childCount = rootChildren.size,
            )
        }
        if (objectId == FILES_OBJECT_ID) {
            return if (filter.allowsFiles()) {
                LibraryContainer(
                    objectId = FILES_OBJECT_ID,
                    parentId = ROOT_OBJECT_ID,
                    title = currentLabels.other,
                )
            } else {
                null
            }
        }
        // Ids "0" and "f" are handled above, so any other single character must be a kind code; an
        // unknown code gives null.
        if (objectId.length == 1) {
            val kind = MediaKind.fromCode(objectId[0]) ?: return null
            if (!filter.allowsKind(kind)) return null
            // One child per folder bucket plus one for the "L" container that lists every item of
            // the kind.
            return LibraryContainer(
                objectId = objectId,
                parentId = ROOT_OBJECT_ID,
                title = labelFor(kind, currentLabels),
                childCount = getSnapshot(kind).buckets.size + 1,
            )
        }
        if (objectId.startsWith("L") && objectId.length == 2) {
            val kind = MediaKind.fromCode(objectId[1]) ?: return null
            if (!filter.allowsKind(kind)) return null
            return LibraryContainer(
                objectId = objectId,
                parentId = kind.code.toString(),
                title = labelFor(kind, currentLabels),
                childCount = getSnapshot(kind).items.size,
            )
        }
        if (objectId.startsWith("B") && objectId.length > 2) {
            val kind = MediaKind.fromCode(objectId[1]) ?: return null
            if (!filter.allowsKind(kind)) return null
            // Bucket containers exist only in the snapshot, so a bucket with no remaining items is
            // not found.
            return getSnapshot(kind).buckets.firstOrNull { it.objectId == objectId }
        }
        if (objectId.startsWith("D")) {
            if (!filter.allowsFiles()) return null
            val path = decodePath(objectId.substring(1)) ?: return null
            val directory = File(path)
            // The directory must still exist and pass the root, hidden-name and lock checks, so a
            // stale or hand-made "D" id resolves to nothing.
            if (!directory.isDirectory || !isAllowedPath(path)) return null
            return LibraryContainer(
                objectId = objectId,
                parentId = parentObjectId(path),
                title = directory.name.ifEmpty { path },
            )
        }
        // Every other id is treated as an item id; findItem returns null for prefixes it does not
        // know.
        return findItem(objectId)
    }

    fun listChildren(objectId: String): List<LibraryObject>? {
        val filter = settings()
        val currentLabels = labels()
        if (objectId == ROOT_OBJECT_ID) {
            // Kind containers come first, in MediaKind.all() order, and the files container last.
            return buildList {
                MediaKind.all().filter(filter::allowsKind).forEach { kind ->
                    add(
                        LibraryContainer(
                            objectId = kind.code.toString(),
                            parentId = ROOT_OBJECT_ID,
                            title = labelFor(kind, currentLabels),
                            childCount = getSnapshot(kind).buckets.size + 1,
                        ),
                    )
                }
                if (filter.allowsFiles()) {
                    add(LibraryContainer(FILES_OBJECT_ID, ROOT_OBJECT_ID, currentLabels.other))
                }
            }
        }
        // Excludes "f" so the files root reaches its own branch further down.
        if (objectId.length == 1 && objectId != FILES_OBJECT_ID) {
            val kind = MediaKind.fromCode(objectId[0]) ?: return null
            if (!filter.allowsKind(kind)) return null
            val snapshot = getSnapshot(kind)
            // The "L" all-items container comes before the per-folder buckets.
            return listOf(
                LibraryContainer(
                    objectId = "L${kind.code}",
                    parentId = objectId,
                    title = labelFor(kind, currentLabels),
                    childCount = snapshot.items.size,
                ),
            ) + snapshot.buckets
        }
        if (objectId.startsWith("L") && objectId.length == 2) {
            val kind = MediaKind.fromCode(objectId[1]) ?: return null
            if (!filter.allowsKind(kind)) return null
            // Snapshot items carry their bucket as parent, so each copy is re-parented to the "L"
            // container being listed.
            return getSnapshot(kind).items.map { it.copy(parentId = objectId) }
        }
        if (objectId.startsWith("B") && objectId.length > 2) {
            val kind = MediaKind.fromCode(objectId[1]) ?: return null
            if (!filter.allowsKind(kind)) return null
            return getSnapshot(kind).byBucket[objectId]
        }
        if (objectId == FILES_OBJECT_ID) {
            if (!filter.allowsFiles()) return null
            val filesystemRoots = getRoots()
            // With exactly one root, its contents are shown directly under "f" rather than through
            // a single extra folder level; parentObjectId relies on this same rule.
            return if (filesystemRoots.size == 1) {
                listDirectory(File(filesystemRoots[0].path), FILES_OBJECT_ID, filter)
            } else {
                filesystemRoots.map { root ->
                    LibraryContainer(encodeDirectoryId(root.path), FILES_OBJECT_ID, root.label)
                }
            }
        }
        if (objectId.startsWith("D")) {
            if (!filter.allowsFiles()) return null
            val path = decodePath(objectId.substring(1)) ?: return null
            return listDirectory(File(path), objectId, filter)
        }
        return null
    }

    /**
     * Resolves "M" ids through the cached snapshot and "X" ids by decoding the path and reading
     * the file.
     */
    fun findItem(id: String): MediaItem? {
        val filter = settings()
        if (id.startsWith("M") && id.length > 2) {
            val kind = MediaKind.fromCode(id[1]) ?: return null
            if (!filter.allowsKind(kind)) return null
            val item = getSnapshot(kind).byId[id]
            // The snapshot can be up to a minute old, so the path is checked again in case a root
            // was removed or a lock added since.
            return item?.takeIf { isAllowedPath(it.path) }
        }
        if (id.startsWith("X")) {
            if (!filter.allowsFiles()) return null
            val path = decodePath(id.substring(1)) ?: return null
            val file = File(path)
            if (!file.isFile) return null
            // toMediaItem returns null for unknown extensions, disallowed kinds or disallowed
            // paths.
            return file.toMediaItem(parentObjectId(path), filter)
        }
        return null
    }

    /**
     * Picks kinds by plain substring checks on the criteria text; for example criteria containing
     * only "audioItem" yields AUDIO alone. When no class name appears, every kind is searched, and
     * the filter is applied afterwards either way.
     */
    fun searchItems(criteria: String): List<MediaItem> {
        val filter = settings()
        val targetKinds = MediaKind.all().filter { kind ->
            when (kind) {
                MediaKind.VIDEO -> criteria.contains("videoItem")
                MediaKind.AUDIO -> criteria.contains("audioItem")
                MediaKind.IMAGE -> criteria.contains("imageItem")
            }
        }.ifEmpty { MediaKind.all() }.filter(filter::allowsKind)
        return targetKinds.flatMap { getSnapshot(it).items }
    }

    /**
     * Zeroing the refresh time makes the next getRoots call reload roots as well as dropping every
     * snapshot.
     */
    fun clearCache() {
        cache.clear()
        lastRefreshMillis = 0L
    }

    /**
     * Builds or reuses the snapshot for one kind; a snapshot younger than 60 seconds is returned
     * unchanged.
     */
    private fun getSnapshot(kind: MediaKind): Snapshot {
        val now = System.currentTimeMillis()
        val cached = cache[kind]
        if (cached != null && now - cached.timestamp < 60_000L) {
            return cached
        }
        // A failing query yields an empty list, and that empty snapshot is cached like any other
        // for the full period.
        val items = runCatching { queryMediaStore(kind) }
            .getOrDefault(emptyList())
            .sortedWith(
                if (kind == IMAGE) {
                    // Images are listed newest first; video and audio alphabetically, ignoring
                    // case.
                    compareByDescending<MediaItem> { it.dateModified }
                } else {
                    compareBy<MediaItem> { it.title.lowercase(Locale.ROOT) }
                },
            )
        // groupBy keeps the sorted order inside each bucket, so bucket listings follow the same
        // order as the full list.
        val byBucket = items.groupBy { it.bucketId }
        val buckets = byBucket.map { (bucketId, bucketItems) ->
            val first = bucketItems.first()
            LibraryContainer(
                objectId = bucketId,
                parentId = kind.code.toString(),
                title = File(first.path).parentFile?.name ?: "?",
                childCount = bucketItems.size,
            )
        }.sortedBy { it.title.lowercase(Locale.ROOT) }
        val snapshot = Snapshot(
            items = items,
            byId = items.associateBy { it.id },
            buckets = buckets,
            byBucket = byBucket,
            timestamp = now,
        )
        cache[kind] = snapshot
        return snapshot
    }

    /**
     * Runs one MediaStore query for the kind and converts each row whose path passes isAllowedPath
     * into a MediaItem with a content URI.
     */
    private fun queryMediaStore(kind: MediaKind): List<MediaItem> {
        val collection = when (kind) {
            VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val projection = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.TITLE)
            @Suppress("DEPRECATION")
            add(MediaStore.MediaColumns.DATA)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            // Duration is requested only for video and audio, width and height only for video and
            // images, and artist and album only for audio.
            if (kind != IMAGE) add(MediaStore.MediaColumns.DURATION)
            if (kind != AUDIO) {
                add(MediaStore.MediaColumns.WIDTH)
                add(MediaStore.MediaColumns.HEIGHT)
            }
            if (kind == AUDIO) {
                add(MediaStore.Audio.AudioColumns.ARTIST)
                add(MediaStore.Audio.AudioColumns.ALBUM)
            }
        }.toTypedArray()
        // Audio is limited to rows that MediaStore marks as music.
        val selection = if (kind == AUDIO) "${MediaStore.Audio.Media.IS_MUSIC} != 0" else null
        val items = mutableListOf<MediaItem>()
        context.contentResolver.query(collection, projection, selection, null, null)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)
            val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val modifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            // Optional columns use getColumnIndex, which returns -1 when the column is not in the
            // projection; the takeIf checks below then fall back to 0 or null.
            val durationColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
            val widthColumn = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH)
            val heightColumn = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
            val artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)
            val albumColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)

            while (cursor.moveToNext()) {
                // Rows without a file path, or whose path has no parent, are skipped because both
                // path checks and bucket ids need them.
                val path = cursor.getString(pathColumn) ?: continue
                if (!isAllowedPath(path)) continue
                val mediaStoreId = cursor.getLong(idColumn)
                val displayName = cursor.getString(nameColumn) ?: File(path).name
                val parent = File(path).parent ?: continue
                // MediaStore's placeholder for an unknown artist is turned into null.
                val artist = cursor.takeIf { artistColumn >= 0 }
                    ?.getString(artistColumn)
                    ?.takeUnless { it == MediaStore.UNKNOWN_STRING }
                items += MediaItem(
                    id = "M${kind.code}$mediaStoreId",
                    parentId = "B${kind.code}${encodePath(parent)}",
                    title = if (kind == AUDIO) {
                        // Audio uses the tag title when present; other kinds, and blank audio
                        // titles, use the display name with its last extension removed.
                        cursor.getString(titleColumn).orEmpty().ifBlank { displayName.substringBeforeLast('.') }
                    } else {
                        displayName.substringBeforeLast('.')
                    },
                    path = path,
                    mimeType = cursor.getString(mimeColumn)?.takeIf { '/' in it } ?: mimeTypeFor(path, kind),
                    size = cursor.getLong(sizeColumn),
                    kind = kind,
                    duration = durationColumn.takeIf { it >= 0 }?.let(cursor::getLong) ?: 0L,
                    width = widthColumn.takeIf { it >= 0 }?.let(cursor::getInt) ?: 0,
                    height = heightColumn.takeIf { it >= 0 }?.let(cursor::getInt) ?: 0,
                    dateModified = cursor.getLong(modifiedColumn),
                    uri = ContentUris.withAppendedId(collection, mediaStoreId),
                    artist = artist,
                    album = albumColumn.takeIf { it >= 0 }?.let(cursor::getString),
                )
            }
        }
        return items
    }

    /**
     * Returns null when the directory is missing or disallowed, and an empty list when it cannot
     * be read, so callers can tell an invalid id from an empty folder.
     */
    private fun listDirectory(
        directory: File,
        parentId: String,
        filter: ListFilterState,
    ): List<LibraryObject>? {
        if (!directory.isDirectory || !isAllowedPath(directory.path)) return null
        val children = directory.listFiles() ?: return emptyList()
        // Subfolders come first, then playable files, each sorted by lowercase name; names
        // starting with "." are skipped in both.
        val directories = children
            .filter { it.isDirectory && !it.name.startsWith(".") && isAllowedPath(it.path) }
            .sortedWith(compareBy { it.name.lowercase(Locale.ROOT) })
            .map { child ->
                LibraryContainer(
                    objectId = encodeDirectoryId(child.path),
                    parentId = parentId,
                    title = child.name,
                )
            }
        val files = children
            .filter { it.isFile && !it.name.startsWith(".") }
            .mapNotNull { it.toMediaItem(parentId, filter) }
            .sortedWith(compareBy { it.title.lowercase(Locale.ROOT) })
        return directories + files
    }

    /**
     * Builds an "X" item from a plain file; the extension alone decides the kind, and unknown
     * extensions yield null.
     */
    private fun File.toMediaItem(parentId: String, filter: ListFilterState): MediaItem? {
        val kind = kindForFileName(name) ?: return null
        if (!filter.allowsKind(kind) || !isAllowedPath(path)) return null
        return MediaItem(
            id = "X${encodePath(path)}",
            parentId = parentId,
            title = name.substringBeforeLast('.'),
            path = path,
            mimeType = mimeTypeFor(path, kind),
            size = length(),
            kind = kind,
            dateModified = lastModified() / 1000L,
        )
    }

    private fun encodeDirectoryId(path: String): String = "D${encodePath(path)}"

    /**
     * A configured root, or with a single root a direct child of it, has "f" as parent because
     * that is where listChildren shows it; everything else points at the "D" id of its parent
     * folder.
     */
    private fun parentObjectId(path: String): String {
        val configured = getRoots()
        val parent = File(path).parent ?: return FILES_OBJECT_ID
        if (configured.any { it.path == path }) return FILES_OBJECT_ID
        if (configured.size == 1 && parent == configured[0].path) return FILES_OBJECT_ID
        return encodeDirectoryId(parent)
    }

    private fun labelFor(kind: MediaKind, labels: DlnaLabels): String = when (kind) {
        VIDEO -> labels.videos
        AUDIO -> labels.music
        IMAGE -> labels.photos
    }

    /**
     * Reloads roots when older than CACHE_TTL_MS or when the list is empty, so an empty
     * configuration calls roots() on every use. Trailing slashes are trimmed, which turns a root
     * of "/" into "" and drops it, and duplicate paths keep their first entry.
     */
    private fun getRoots(): List<StorageRoot> {
        val now = System.currentTimeMillis()
        if (now - lastRefreshMillis > CACHE_TTL_MS || rootsCache.isEmpty()) {
            rootsCache = runCatching { roots() }
                .getOrDefault(emptyList())
                .map { root -> root.copy(path = root.path.trimEnd('/')) }
                .filter { root -> root.path.isNotEmpty() && File(root.path).isDirectory }
                .distinctBy { root -> root.path }
            lastRefreshMillis = now
        }
        return rootsCache
    }

    /**
     * With root "/storage/x", "/storage/x/Music/a.mp3" passes, "/storage/xy" fails because the
     * prefix must end at a "/", and "/storage/x/Android/data/p" fails. The first matching root is
     * used, and the isLocked callback has the final say.
     */
    private fun isAllowedPath(path: String): Boolean {
        val normalized = path.trimEnd('/')
        val configuredRoot = getRoots().firstOrNull { root ->
            normalized == root.path || normalized.startsWith("${root.path}/")
        } ?: return false
        val relative = normalized.removePrefix(configuredRoot.path).trimStart('/')
        if (relative.isNotEmpty()) {
            val parts = relative.split('/')
            // Hidden entries, parent references and app-private storage are never exposed.
            if (parts.any { it.startsWith(".") || it == ".." }) return false
            if (parts.size >= 2 && parts[0].equals("Android", ignoreCase = true) &&
                (parts[1].equals("data", ignoreCase = true) || parts[1].equals("obb", ignoreCase = true))
            ) {
                return false
            }
        }
        return !isLocked(normalized)
    }

    /**
     * Keeps one query's result together: the sorted items, lookups by item id and by bucket id,
     * the bucket containers, and the build time used for expiry.
     */
    class Snapshot(
        val items: List<MediaItem>,
        val byId: Map<String, MediaItem>,
        val buckets: List<LibraryContainer>,
        val byBucket: Map<String, List<MediaItem>>,
        val timestamp: Long,
    )

    private companion object {
        const val CACHE_TTL_MS = 30_000L
        /**
         * URL-safe, unwrapped and unpadded Base64 keeps encoded paths free of '/', '+', '=' and
         * line breaks inside object ids.
         */
        const val DEFAULT_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        const val ROOT_OBJECT_ID = "0"
        const val PARENT_OBJECT_ID = "-1"
        const val FILES_OBJECT_ID = "f"

        val VIDEO_EXTENSIONS = setOf(
            "mp4", "m4v", "mkv", "webm", "avi", "mov", "3gp", "3g2", "ts", "mts",
            "m2ts", "wmv", "flv", "mpg", "mpeg", "vob", "ogv",
        )
        val AUDIO_EXTENSIONS = setOf(
            "mp3", "m4a", "aac", "flac", "wav", "ogg", "oga", "opus", "wma", "amr",
            "mka", "aiff", "aif",
        )
        val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
        /**
         * Overrides consulted before MimeTypeMap for extensions listed here.
         */
        val MIME_TYPES_BY_EXTENSION = mapOf(
            "mkv" to "video/x-matroska",
            "ts" to "video/mp2t",
            "mts" to "video/mp2t",
            "m2ts" to "video/mp2t",
            "avi" to "video/x-msvideo",
            "wmv" to "video/x-ms-wmv",
            "flv" to "video/x-flv",
            "webm" to "video/webm",
            "vob" to "video/mpeg",
            "ogv" to "video/ogg",
            "mka" to "audio/x-matroska",
            "flac" to "audio/flac",
            "opus" to "audio/ogg",
            "oga" to "audio/ogg",
            "heic" to "image/heic",
            "heif" to "image/heif",
        )

        fun encodePath(path: String): String =
            Base64.encodeToString(path.toByteArray(Charsets.UTF_8), DEFAULT_FLAGS)

        /**
         * Any decoding failure gives null; a result is accepted only if it is absolute and
         * contains no NUL character.
         */
        fun decodePath(token: String): String? = runCatching {
            val path = String(Base64.decode(token, DEFAULT_FLAGS), Charsets.UTF_8)
            path.takeIf { it.startsWith("/") && '\u0000' !in it }
        }.getOrNull()

        fun kindForFileName(name: String): MediaKind? {
            // The text after the last dot, lowercased; "Clip.MKV" gives "mkv" and VIDEO, and a
            // name with no dot gives "" and null.
            val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            return when (extension) {
                in VIDEO_EXTENSIONS -> VIDEO
                in AUDIO_EXTENSIONS -> AUDIO
                in IMAGE_EXTENSIONS -> IMAGE
                else -> null
            }
        }

        /**
         * Looks in the local table, then MimeTypeMap, then falls back to a default per kind;
         * "song.opus" gives "audio/ogg" from the table.
         */
        fun mimeTypeFor(path: String, kind: MediaKind): String {
            val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
            return MIME_TYPES_BY_EXTENSION[extension]
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                ?: when (kind) {
                    VIDEO -> "video/mp4"
                    AUDIO -> "audio/mpeg"
                    IMAGE -> "image/jpeg"
                }
        }
    }
}
