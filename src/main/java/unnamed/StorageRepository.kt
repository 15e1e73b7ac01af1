package unnamed

import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

class StorageRepository {

    /**
     * Walks the tree below [rootPath] and emits ranked matches for [query], every 40 new matches and once at the end.
     * A recent complete in-memory index is used instead of walking when available.
     */
    fun search(query: String, limit: Int, rootPath: String): Flow<List<FileEntry>> = flow {
        if (query.isBlank()) {
            emit(emptyList())
            return@flow
        }
        val tokens = tokenizeQuery(query)
        if (tokens.isEmpty()) {
            emit(emptyList())
            return@flow
        }
        val cached = searchIndex
        // A cached index is reused only when the last walk finished under the size cap and is
        // under 45 seconds old; otherwise the tree is walked again.
        if (cached != null && isSearchIndexComplete && System.currentTimeMillis() - searchIndexTime < 45_000L) {
            emit(rankMatches(cached, tokens, limit))
            return@flow
        }

        val index = ArrayList<FileEntry>()
        val matches = ArrayList<FileEntry>()
        val stack = ArrayDeque<File>()
        stack.addLast(File(rootPath))
        var sinceEmit = 0

        while (stack.isNotEmpty()) {
            // A cancelled walk stops here and never stores its partial index.
            currentCoroutineContext().ensureActive()
            val dir = stack.removeLast()
            // An unreadable directory returns null and is skipped.
            val children = dir.listFiles() ?: continue
            for (child in children) {
                val name = child.name
                // Skip hidden entries and the Android system folder
                if (name.startsWith(".") || (child.isDirectory && name == "Android")) continue

                val entry = toFileEntry(child)
                // Every visible entry is indexed, not just matches, so later queries can be
                // answered from memory without walking.
                if (index.size < maxIndexEntries) index.add(entry)
                if (child.isDirectory) stack.addLast(child)

                // Once the limit is reached, matching stops but the walk continues so the index
                // still fills.
                if (matches.size < limit && matchesAllTokens(normalizeForMatch(name), tokens)) {
                    matches.add(entry)
                    sinceEmit++
                    if (sinceEmit >= 40) {
                        // Each emission is the whole re-ranked list so far, not just the new
                        // matches.
                        emit(rankMatches(matches, tokens, limit))
                        sinceEmit = 0
                    }
                }
            }
        }

        // The walk only counts as a complete index when it did not hit the size cap
        if (index.size < maxIndexEntries) {
            isSearchIndexComplete = true
            searchIndex = index
            searchIndexTime = System.currentTimeMillis()
        }
        emit(rankMatches(matches, tokens, limit))
    }

    private suspend fun searchMediaStoreNames(tokens: List<String>, limit: Int): List<FileEntry> =
        withContext(Dispatchers.IO) {
            if (tokens.isEmpty() || limit <= 0) return@withContext emptyList()

            // One LIKE clause per token, joined with AND, so every token must appear in the
            // display name. The arguments cover only the token clauses, so baseMediaSelection must
            // contain no placeholders.
            val selectionParts = tokens.map { "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?" } + baseMediaSelection
            val args = tokens.map { "%" + escapeLikePattern(it) + "%" }.toTypedArray()
            val projection = arrayOf(
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED
            )
            val uri: Uri = MediaStore.Files.getContentUri("external")

            runCatching {
                // Initial capacity is capped at 256 so a large limit does not preallocate.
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

                            val name = displayNameOrFileName(p, if (nameIdx >= 0) c.getString(nameIdx) else null)
                            // The SQL LIKE result is re-checked with the same normalized matching
                            // the tree walk uses.
                            if (!matchesAllTokens(normalizeForMatch(name), tokens)) continue

                            val size = if (sizeIdx >= 0) c.getLong(sizeIdx) else f.length()
                            // DATE_MODIFIED is in seconds, so 1_700_000_000 becomes
                            // 1_700_000_000_000 ms, the same unit as File.lastModified.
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
                                    mimeType = CategoryMatcher.mimeTypeFor(name),
                                    category = CategoryMatcher.categoryFor(name, false),
                                    isHidden = false,
                                    source = EntrySource.FILE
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

            val fromMediaStore = searchUnderstoodInMediaStore(understood, limit)
            // A null or empty MediaStore result falls back to the index, which may walk storage
            // first.
            if (!fromMediaStore.isNullOrEmpty()) return@withContext fromMediaStore

            ensureSearchIndex(storageRootPath())
            ensureActive()
            filterByUnderstoodQuery(searchIndex ?: emptyList(), understood, limit)
        }

    /**
     * Most recently modified indexed files, capped by [limit] and the index size.
     */
    suspend fun semanticIndexCandidates(limit: Int): List<FileEntry> =
        withContext(Dispatchers.IO) {
            if (limit <= 0) return@withContext emptyList()
            ensureSearchIndex(storageRootPath())
            (searchIndex ?: emptyList())
                .asSequence()
                .filterNot { it.isDirectory }
                .sortedWith(compareByDescending { it.lastModified })
                .take(limit.coerceAtMost(maxIndexEntries))
                .toList()
        }

}
