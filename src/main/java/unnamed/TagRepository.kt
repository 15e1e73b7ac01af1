package unnamed

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Declared at top level with a fixed file name; the repository reaches it through
 * applicationContext, so the store is not tied to an Activity.
 */
private val Context.tagDataStore by preferencesDataStore("fylo_tags")

class TagRepository(context: Context) : FileChangeListener {
    private val dataStore = context.applicationContext.tagDataStore
    // SupervisorJob keeps one failed background edit from cancelling the shared state collection
    // or later edits.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Hot state, kept in memory so reads don't block.
    val state: StateFlow<TagState> =
        dataStore.data
            .catch { exception ->
                if (exception is IOException) emit(emptyPreferences()) else throw exception
            }
            .map { preferences -> buildSnapshot(preferences) }
            .stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = TagState()
            )

    // Returns the last cached value without suspending; before the first load this is the empty
    // initial TagState.
    val snapshot: TagState get() = state.value

    // Waits for the first stored emission, so the result reflects disk even when state still holds
    // its initial value; read errors other than IOException are rethrown.
    suspend fun snapshot(): TagState = withContext(Dispatchers.Default) {
        val preferences = dataStore.data
            .catch { exception ->
                if (exception is IOException) emit(emptyPreferences()) else throw exception
            }
            .first()
        buildSnapshot(preferences)
    }

    // Re-keys the moved path and everything under it, e.g. oldPath "/a/b" and newPath "/c" turn
    // "/a/b/x.txt" into "/c/x.txt". The work is fire-and-forget and runCatching discards any
    // failure.
    override fun onMoved(oldPath: String, newPath: String) {
        if (oldPath.isBlank() || newPath.isBlank() || oldPath == newPath) return
        scope.launch {
            runCatching {
                dataStore.edit { prefs ->
                    val assignments = prefs.readAssignmentsFrom()
                    // The trailing slash keeps a sibling such as "/a/bc" from matching "/a/b".
                    val oldPrefix = oldPath.trimEnd('/') + '/'
                    val toMove = assignments.keys.filter { path ->
                        path == oldPath || path.startsWith(oldPrefix)
                    }
                    if (toMove.isEmpty()) return@edit
                    for (path in toMove) {
                        val tagIds = assignments.remove(path) ?: continue
                        val mapped = if (path == oldPath) {
                            newPath
                        } else {
                            newPath.trimEnd('/') + '/' + path.removePrefix(oldPrefix)
                        }
                        // When the target already has tags, its own ids come first, duplicates are
                        // dropped and only the first 10 are kept.
                        assignments[mapped] = (assignments[mapped].orEmpty() + tagIds).distinct().take(10)
                    }
                    prefs[TagRepository.ASSIGNMENTS_KEY] =
                        assignments.encodeAssignments()
                }
            }
        }
    }

    // Removes exact matches and descendants of each deleted path; the set is rewritten only when
    // something was removed.
    override fun onDeleted(paths: Collection<String>) {
        val gone = paths.filter { it.isNotBlank() }
        if (gone.isEmpty()) return
        scope.launch {
            runCatching {
                dataStore.edit { prefs ->
                    val assignments = prefs.readAssignmentsFrom()
                    val before = assignments.size
                    val prefixes = gone.map { it.trimEnd('/') + '/' }
                    assignments.keys.removeAll { path ->
                        path in gone || prefixes.any { path.startsWith(it) }
                    }
                    if (assignments.size != before) {
                        prefs[TagRepository.ASSIGNMENTS_KEY] =
                            assignments.encodeAssignments()
                    }
                }
            }
        }
    }

    fun sanitizeName(raw: String): String? {
        // Control characters are dropped, then the text is trimmed and cut to 32 chars; the second
        // trim removes a space left at the cut. "\tWork " becomes "Work".
        val cleaned = raw.filterNot { it.isISOControl() }.trim().take(32).trim()
        return cleaned.ifEmpty { null }
    }

    // Returns null for an empty name or when 50 tags already exist. A name that matches an
    // existing tag ignoring case returns that tag unchanged, keeping its original color.
    suspend fun createTag(name: String, color: TagColor): Tag? {
        val clean = sanitizeName(name) ?: return null
        var created: Tag? = null
        dataStore.edit { prefs ->
            val tags = prefs.readTagsFrom()
            // An existing tag with the same name is reused.
            val existing = tags.firstOrNull { it.name.equals(clean, ignoreCase = true) }
            if (existing != null) {
                created = existing
                return@edit
            }
            if (tags.size >= 50) return@edit
            // Ten hex characters from a random UUID, retried until no current tag uses them.
            val id = generateSequence { UUID.randomUUID().toString().replace("-", "").take(10) }
                .first { candidate -> tags.none { it.id == candidate } }
            val tag = Tag(id = id, name = clean, color = color)
            prefs[TagRepository.TAGS_KEY] =
                (tags + tag).encodeTags()
            created = tag
        }
        return created
    }

    suspend fun renameTag(id: String, name: String): Boolean {
        val clean = sanitizeName(name) ?: return false
        var ok = false
        dataStore.edit { prefs ->
            val tags = prefs.readTagsFrom()
            if (tags.none { it.id == id }) return@edit
            // Another tag with the same name ignoring case blocks the rename; changing only the
            // case of this tag's own name is allowed.
            if (tags.any { it.id != id && it.name.equals(clean, ignoreCase = true) }) return@edit
            prefs[TagRepository.TAGS_KEY] = tags
                .map { if (it.id == id) it.copy(name = clean) else it }
                .encodeTags()
            ok = true
        }
        return ok
    }

    suspend fun recolorTag(id: String, color: TagColor) {
        dataStore.edit { prefs ->
            val tags = prefs.readTagsFrom()
            if (tags.none { it.id == id }) return@edit
            prefs[TagRepository.TAGS_KEY] = tags
                .map { if (it.id == id) it.copy(color = color) else it }
                .encodeTags()
        }
    }

    suspend fun deleteTag(id: String) {
        dataStore.edit { prefs ->
            prefs[TagRepository.TAGS_KEY] = prefs.readTagsFrom().filterNot { it.id == id }.encodeTags()
            // Stripping the id from every path keeps no assignment pointing at a removed tag;
            // paths left with no ids are dropped.
            val assignments = prefs.readAssignmentsFrom()
            val cleaned = assignments
                .mapValues { (_, tagIds) -> tagIds - id }
                .filterValues { it.isNotEmpty() }
            prefs[TagRepository.ASSIGNMENTS_KEY] = cleaned.encodeAssignments()
        }
    }

    /**
     * Applies [add] and [remove] tag-id sets to every path in [paths].
     * Returns false if a limit kept some tags from being applied.
     */
    suspend fun setTags(paths: Collection<String>, add: Set<String>, remove: Set<String>): Boolean {
        // Nothing to do counts as fully applied.
        if (paths.isEmpty() || (add.isEmpty() && remove.isEmpty())) return true
        var allApplied = true
        dataStore.edit { prefs ->
            val validIds = prefs.readTagsFrom().mapTo(HashSet()) { it.id }
            // Ids of unknown tags are ignored without clearing allApplied; ids in remove are not
            // checked.
            val addIds = add.filter(validIds::contains)
            val assignments = prefs.readAssignmentsFrom()
            for (path in paths) {
                if (path.isBlank()) continue
                val current = assignments[path].orEmpty()
                val next = (current - remove).toMutableList()
                for (id in addIds) {
                    if (id in next) continue
                    // Hitting the 10-tag cap stops adding the remaining ids for this path only.
                    if (next.size >= 10) {
                        allApplied = false
                        break
                    }
                    next += id
                }
                if (next.isEmpty()) {
                    assignments.remove(path)
                } else {
                    // The 5000-path cap applies only to paths not yet tagged, so already tagged
                    // paths can still change.
                    if (current.isEmpty() && assignments.size >= 5000) {
                        allApplied = false
                        continue
                    }
                    assignments[path] = next
                }
            }
            prefs[TagRepository.ASSIGNMENTS_KEY] = assignments.encodeAssignments()
        }
        return allApplied
    }

    /** Drops assignments whose path is no longer present/valid. Returns total pruned. */
    suspend fun prune(validPaths: Set<String>, exists: (String) -> Boolean): Int = withContext(Dispatchers.Default) {
        // Each volume root is checked at most once per prune.
        val rootCheckMemo = HashMap<String, Boolean>()
        // Memoized per volume root; a root counts only if it is a readable directory whose listing
        // succeeds, and any exception counts as unreadable.
        fun rootRenders(path: String): Boolean {
            val driveBase = volumeRootOfPath(path) ?: return false
            return rootCheckMemo.getOrPut(driveBase) {
                runCatching {
                    val volumePath = File(driveBase)
                    volumePath.isDirectory && volumePath.canRead() && volumePath.list() != null
                }.getOrDefault(false)
            }
        }

        // Candidates come from the cached snapshot, so nothing is pruned before state has loaded.
        // If exists throws, the path is kept.
        val toRemove = snapshot.tagsByPath.keys.filter { path ->
            path !in validPaths &&
                    path.startsWith("/") &&
                    !SpecialPaths.isSpecial(path) &&
                    // Only drop a path when its volume is readable and the check says it is gone.
                    rootRenders(path) &&
                    runCatching { !exists(path) }.getOrDefault(false)
        }.toSet()

        if (toRemove.isEmpty()) return@withContext 0

        var pruned = 0
        // Removal happens against freshly read data, and pruned counts only entries that were
        // still present.
        dataStore.edit { prefs ->
            val map = prefs.readAssignmentsFrom()
            val before = map.size
            map.keys.removeAll(toRemove)
            pruned = before - map.size
            if (pruned > 0) prefs[TagRepository.ASSIGNMENTS_KEY] = map.encodeAssignments()
        }
        pruned
    }

    // With no tags the result is empty even when assignments exist. Unknown ids are dropped, and
    // each path's tags follow the order of the tag list.
    private fun buildSnapshot(prefs: Preferences): TagState {
        val tags = prefs.readTagsFrom()
        if (tags.isEmpty()) return TagState()
        val byId = tags.associateBy { it.id }
        val ranks = tags.withIndex().associate { it.value.id to it.index }
        val mapped = HashMap<String, List<Tag>>()
        for ((path, tagIds) in prefs.readAssignmentsFrom()) {
            val resolved = tagIds.mapNotNull(byId::get).sortedBy { ranks[it.id] ?: 0 }
            if (resolved.isNotEmpty()) mapped[path] = resolved
        }
        return TagState(tags, mapped)
    }

    // Derives the volume root of a path: "/storage/emulated/0/DCIM/a.jpg" gives
    // "/storage/emulated/0", "/storage/ABCD/x" gives "/storage/ABCD", "/sdcard/x" gives "/sdcard",
    // and any other path gives its parent directory.
    private fun volumeRootOfPath(path: String): String? {
        val segs = path.split('/').filter { it.isNotEmpty() }
        val drivedAt = when {
            segs.firstOrNull() == "storage" && (segs.getOrNull(1) == "emulated" || segs.getOrNull(1) == "self") -> 3
            segs.firstOrNull() == "storage" -> 2
            segs.firstOrNull() == "mnt" && segs.getOrNull(1) == "media_rw" -> 3
            segs.firstOrNull() == "sdcard" -> 1
            else -> segs.size - 1
        }
        // Returns null when the path ends at or above the root, e.g. "/storage/emulated/0" itself,
        // so such a path is never pruned.
        if (drivedAt !in 1..<segs.size) return null
        return "/" + segs.take(drivedAt).joinToString("/")
    }

    // An entry is id, name, color and index. A blank id or name skips the entry and an unknown
    // color becomes GREY. Because a string set has no order, the index restores list order; a
    // missing index sorts last, with ties ordered by lowercase name.
    private fun Preferences.readTagsFrom(): List<Tag> {
        val indexed = (this[TagRepository.TAGS_KEY].orEmpty()).mapNotNull { entry ->
            val parts = entry.split("\u0001")
            val index = parts.getOrNull(3)?.toLongOrNull() ?: Long.MAX_VALUE
            val ids = parts.getOrNull(0)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val names = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val colors = parts.getOrNull(2)
                ?.let { name -> TagColor.entries.firstOrNull { it.name == name } }
                ?: TagColor.GREY
            index to Tag(
                id = ids,
                name =
                    names,
                color = colors,
            )
        }
        return indexed.sortedWith(compareBy({ it.first }, { it.second.name.lowercase() })).map { it.second }
    }

    // An entry is the path, then comma-separated tag ids. Blank and repeated ids are dropped, the
    // first 10 are kept, and paths left with no ids are skipped. A path that appears twice keeps
    // the later entry in set iteration order.
    private fun Preferences.readAssignmentsFrom(): MutableMap<String, List<String>> {
        val map = mutableMapOf<String, List<String>>()
        for (entry in (this[TagRepository.ASSIGNMENTS_KEY].orEmpty())) {
            val parts = entry.split("\u0001")
            val path = parts.getOrNull(0)?.takeIf { it.isNotBlank() } ?: continue
            val tagIds = parts.getOrNull(1)
                ?.split(',')
                ?.filter { it.isNotBlank() }
                ?.distinct()
                .orEmpty()
            if (tagIds.isNotEmpty()) map[path] = tagIds.take(10)
        }
        return map
    }

    // Writes each tag's list position so readTagsFrom can restore the order.
    private fun List<Tag>.encodeTags(): Set<String> =
        mapIndexed { index, tag ->
            arrayOf(tag.id, tag.name, tag.color.name, index.toString()).joinToString("\u0001")
        }.toSet()

    private fun Map<String, List<String>>.encodeAssignments(): Set<String> =
        map { (path, tagIds) -> path + '\u0001' + tagIds.joinToString(",") }.toSet()

    companion object {
        private val TAGS_KEY = stringSetPreferencesKey("tags")
        private val ASSIGNMENTS_KEY = stringSetPreferencesKey("assignments")
    }
}
