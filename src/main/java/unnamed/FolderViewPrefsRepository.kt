/*
 * Stores one string per folder path in a preferences DataStore: encode joins five fields with '|'
 * and decode splits them back, while put and clear return before their writes finish.
 */
package unnamed

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** View mode, sort and grouping remembered per folder path, in [folderViewStore]. */
class FolderViewPrefsRepository(private val context: Context) {
    /**
     * SupervisorJob keeps one failed write from cancelling the later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Reads one snapshot, so a put whose write is still running may not show up yet.
     */
    suspend fun get(path: String): PersistedLocation? =
        context.folderViewStore.data.first()[stringPreferencesKey(path)]?.let(::decode)

    fun put(path: String, location: PersistedLocation) {
        scope.launch { context.folderViewStore.edit { it[stringPreferencesKey(path)] = encode(location) } }
    }

    /** Forgets every remembered layout, so folders fall back to the global defaults. */
    fun clear() {
        scope.launch { context.folderViewStore.edit { it.clear() } }
    }

    private fun encode(l: PersistedLocation): String =
        listOf(l.viewMode.name, l.sort.field.name, l.sort.direction.name, l.sort.foldersFirst, l.grouping.name).joinToString("|")

    /**
     * A value with too few fields or an unknown enum name throws inside runCatching, so get
     * returns null as if nothing were stored.
     */
    private fun decode(value: String): PersistedLocation? = runCatching {
        val p = value.split('|')
        PersistedLocation(
            DefaultView.valueOf(p[0]),
            FileSort(SortField.valueOf(p[1]), SortDirection.valueOf(p[2]), p[3].toBoolean()),
            Grouping.valueOf(p[4]),
        )
    }.getOrNull()
}
