/*
 * Stores a per-folder icon style and emoji in a preferences DataStore as a string set, with one
 * record per folder whose fields are joined by a control-character separator. appearances
 * re-decodes the whole set on each change. setAppearance decodes, changes and re-encodes the set
 * inside one edit transaction. Empty appearances are removed rather than stored, and decode drops
 * them as well.
 */
package unnamed

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

private val Context.folderAppearanceDataStore by preferencesDataStore("fylo_folder_appearance")

class FolderAppearanceRepository(context: Context) {
    private val dataStore = context.applicationContext.folderAppearanceDataStore
    private val appearanceKey = stringSetPreferencesKey("folder_appearance")

    val appearances: Flow<Map<String, FolderAppearance>> =
        dataStore.data
            .catch { exception ->
                if (exception is IOException) {
                    // An IOException during reading becomes an empty map instead of ending the
                    // flow; any other error is rethrown.
                    emit(emptyPreferences())
                } else {
                    throw exception
                }
            }
            .map { preferences ->
                decodeRecords(preferences[appearanceKey].orEmpty())
            }

    suspend fun setAppearance(folder: String, appearance: FolderAppearance) {
        // Blank names are ignored, in line with decode, which drops records with a blank folder.
        if (folder.isBlank()) {
            return
        }
        dataStore.edit { prefs ->
            val current = decodeRecords(prefs[appearanceKey].orEmpty()).toMutableMap()
            if (appearance.isEmptyAppearance()) {
                if (current.remove(folder) == null) {
                    // Returning from edit without touching prefs writes nothing, so removing an
                    // absent folder is a no-op.
                    return@edit
                }
            } else {
                // An unchanged value skips the write and the flow emission that would follow.
                if (current[folder] == appearance) {
                    return@edit
                }
                // New folders are not added once 500 entries are stored.
                if (!current.containsKey(folder) && current.size >= 500) {
                    return@edit
                }
                current[folder] = appearance
            }
            prefs[appearanceKey] = encodeRecords(current)
        }
    }

    // Missing fields become null, and an unknown style name becomes a null style. For example,
    // "docs", separator, separator, "x" decodes to style null and emoji "x". Records left with
    // neither a style nor an emoji are skipped.
    private fun decodeRecords(records: Set<String>): Map<String, FolderAppearance> {
        if (records.isEmpty()) {
            return emptyMap()
        }
        val map = HashMap<String, FolderAppearance>(records.size)
        for (record in records) {
            val fields = record.split(SEPARATOR)
            val folder = fields.getOrNull(0) ?: continue
            if (folder.isBlank()) {
                continue
            }
            val style = fields.getOrNull(1)?.takeIf(String::isNotBlank)?.let { name ->
                FolderIconStyle.entries.firstOrNull { it.name == name }
            }
            val emoji = fields.getOrNull(2)?.takeIf(String::isNotBlank)
            val appearance = FolderAppearance(style = style, emoji = emoji)
            if (!appearance.isEmptyAppearance()) {
                map[folder] = appearance
            }
        }
        return map
    }

    // Each record is folder, style name or empty, and emoji or empty; LinkedHashSet keeps the
    // map's order.
    private fun encodeRecords(values: Map<String, FolderAppearance>): Set<String> =
        values.mapTo(LinkedHashSet()) { (folder, appearance) ->
            listOf(
                folder,
                appearance.style?.name.orEmpty(),
                appearance.emoji.orEmpty(),
            ).joinToString(SEPARATOR)
        }

    private companion object {
        /**
         * Written between fields by encodeRecords and split on by decodeRecords.
         */
        const val SEPARATOR = "\u0001"
    }
}
