/*
 * Keeps an ordered list of pinned files and folders, at most 24, as one string preference in a
 * DataStore. Each item is stored as a line of three tab-separated fields: the path and the name in
 * URL-safe Base64, and "1" or "0" for directory. pin, toggle and unpin each read, change and write
 * the list inside a single edit transaction. pins parses the list again on every emission. Paths
 * and names are checked both when items come in and when lines are read back, so bad stored lines
 * drop out without an error.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import unnamed.FileEntry
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlin.text.Charsets

/**
 * Declared at top level so every PinnedRepository shares one DataStore for this file, because
 * DataStore does not allow two active instances on the same file.
 */
private val Context.pinsDataStore by preferencesDataStore("fylo_pins")

class PinnedRepository(context: Context) {
    // The application context keeps the repository from holding on to the shorter-lived context
    // that was passed in.
    private val dataStore = context.applicationContext.pinsDataStore

    // An IOException while reading shows as an empty list, and any other error reaches collectors;
    // a missing key parses as "", whose single empty line fails the three-field check and gives an
    // empty list.
    val pins: Flow<List<PinnedItem>> = dataStore.data
        .catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map { preferences -> parseItems(preferences[ITEMS_KEY].orEmpty()) }

    /**
     * Pins [entries] at the front of the ordered list. Existing items with the
     * same path as an incoming one are dropped first.
     */
    suspend fun pin(entries: List<FileEntry>) {
        // Entries with invalid paths are dropped, and for a repeated path only its first
        // occurrence is kept.
        val filtered = entries
            .asSequence()
            .mapNotNull { it.toPinnedItem() }
            .distinctBy { item -> item.path }
            .take(MAX_ITEMS)
            .toList()
        // Nothing valid to pin, so no transaction is started.
        if (filtered.isEmpty()) return

        dataStore.edit { preferences ->
            val incomingPaths = filtered.mapTo(hashSetOf(), PinnedItem::path)
            val existing = parseItems(preferences[ITEMS_KEY].orEmpty())
            val remaining = existing.filterNot { it.path in incomingPaths }
            // Example: stored [A, B, C] pinned with [C, D] gives [C, D, A, B], then trimmed to 24.
            preferences[ITEMS_KEY] = serializeItems((filtered + remaining).take(MAX_ITEMS))
        }
    }

    /**
     * Toggles [entry] in or out of the pinned list. Adds it at the front when
     * it isn't already pinned, removes it otherwise.
     */
    suspend fun toggle(entry: FileEntry) {
        // Entries whose path fails validation are ignored without notice.
        val candidate = entry.toPinnedItem() ?: return
        dataStore.edit { preferences ->
            val existing = parseItems(preferences[ITEMS_KEY].orEmpty())
            val alreadyPinned = existing.any { it.path == candidate.path }
            val updated = if (alreadyPinned) {
                existing.filterNot { it.path == candidate.path }
            } else {
                listOf(candidate) + existing
            }.take(MAX_ITEMS)
            // Only a removal can empty the list; the key is then deleted instead of storing an
            // empty string.
            if (updated.isEmpty()) {
                preferences.remove(ITEMS_KEY)
            } else {
                preferences[ITEMS_KEY] = serializeItems(updated)
            }
        }
    }

    /** Removes every entry whose path appears in [paths]. */
    suspend fun unpin(paths: Collection<String>) {
        if (paths.isEmpty()) return
        val pathSet = paths.toHashSet()
        dataStore.edit { preferences ->
            val existing = parseItems(preferences[ITEMS_KEY].orEmpty())
            val remaining = existing.filterNot { it.path in pathSet }
            if (remaining.isEmpty()) {
                preferences.remove(ITEMS_KEY)
            } else {
                preferences[ITEMS_KEY] = serializeItems(remaining)
            }
        }
    }

    private fun FileEntry.toPinnedItem(): PinnedItem? {
        val safePath = path.takeIf(::isValidPath) ?: return null
        // The 160-character cap and the non-blank fallback match what parseLine accepts, so a
        // stored name can always be read back.
        val sanitizedName = name
            .filterNot { it.isISOControl() }
            .trim()
            .take(160)
            .ifBlank { "Pinned item" }
        return PinnedItem(
            path = safePath,
            name = sanitizedName,
            isDirectory = isDirectory,
        )
    }

    private fun isValidPath(path: String): Boolean {
        // Blank paths and paths over 2048 characters are rejected.
        if (path.isBlank() || path.length > 2048) return false
        if (path.any { it == '\u0000' || it == '\n' || it == '\r' }) return false
        // A content URI needs scheme "content" and a non-blank authority, and parse errors count
        // as invalid; any other path must be absolute, so "/sdcard/a" passes and "docs/a" fails.
        return if (path.startsWith("content://")) {
            runCatching {
                val uri = Uri.parse(path)
                uri.scheme == "content" && !uri.authority.isNullOrBlank()
            }.getOrDefault(false)
        } else {
            File(path).isAbsolute
        }
    }

    // After a duplicate path the first line wins, and at most 24 items are returned even if more
    // are stored.
    private fun parseItems(value: String): List<PinnedItem> = value.lineSequence()
        .mapNotNull(::parseLine)
        .distinctBy(PinnedItem::path)
        .take(MAX_ITEMS)
        .toList()

    private fun parseLine(line: String): PinnedItem? {
        val parts = line.split('\t')
        // Base64 fields never contain tabs, so a valid line always splits into exactly three
        // parts.
        if (parts.size != 3) return null
        val path = decode(parts[0]) ?: return null
        val name = decode(parts[1]) ?: return null
        // Stored data is checked again, with the same rules used for writes.
        if (!isValidPath(path) || name.isBlank() || name.length > 160) return null
        return PinnedItem(path = path, name = name, isDirectory = parts[2] == "1")
    }

    private fun serializeItems(items: List<PinnedItem>): String =
        items.joinToString(separator = "\n", transform = ::serializeLine)

    private fun serializeLine(item: PinnedItem): String = listOf(
        encode(item.path),
        encode(item.name),
        if (item.isDirectory) "1" else "0",
    ).joinToString(separator = "\t")

    // No wrapping, no padding and the URL-safe alphabet keep the output free of tabs and newlines,
    // which are the field and line separators.
    private fun encode(value: String): String =
        Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)

    // Input that is not valid Base64 makes Base64.decode throw, and runCatching turns that into
    // null.
    private fun decode(value: String): String? = runCatching {
        String(Base64.decode(value, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE), Charsets.UTF_8)
    }.getOrNull()

    private companion object {
        const val MAX_ITEMS = 24
        val ITEMS_KEY = stringPreferencesKey("ordered_items_v1")
    }
}
