/*
 * Keeps an ordered list of at most ten browser tabs, each an id and a path, plus the active tab's
 * id, in a preferences DataStore as two strings. Each mutator runs in a single edit transaction
 * that parses the stored list, changes it and writes both keys back together. The state flow
 * parses again on every stored change and treats an IOException as empty preferences. Once a tab
 * exists, closeTab and closeOthers never leave the list empty.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

private val Context.tabsDataStore by preferencesDataStore("fylo_browser_tabs")

private fun createTabsDataStore(context: Context): DataStore<Preferences> = context.tabsDataStore

class BrowserTabsRepository(context: Context) {
    private val dataStore: DataStore<Preferences> = createTabsDataStore(context.applicationContext)

    companion object {
        private val TABS_KEY = stringPreferencesKey("tabs")
        private val ACTIVE_TAB_KEY = stringPreferencesKey("active_tab")

        // Id and path of one tab are joined by \u0001.
        private fun encodeTab(tab: NamedPair): String = "${tab.id}\u0001${tab.path}"
    }

    /**
     * The active id is passed on as stored, so it may be empty or name a tab that didn't survive
     * parsing.
     */
    val state: Flow<TabsState> = dataStore.data
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
        .map { prefs ->
            TabsState(
                tabs = parseTabs(prefs[TABS_KEY].orEmpty()),
                activeTabId = prefs[ACTIVE_TAB_KEY].orEmpty()
            )
        }

    /**
     * Adds one tab for path and activates it only when no valid tab is stored; otherwise nothing
     * changes.
     */
    suspend fun ensureSeeded(path: String) {
        dataStore.edit { prefs ->
            if (parseTabs(prefs[TABS_KEY].orEmpty()).isNotEmpty()) return@edit
            val tab = NamedPair(newTabId(), path)
            prefs[TABS_KEY] = serializeTabs(listOf(tab))
            prefs[ACTIVE_TAB_KEY] = tab.id
        }
    }

    suspend fun openTab(path: String) {
        dataStore.edit { prefs ->
            val tabs = parseTabs(prefs[TABS_KEY].orEmpty())
            // Keeps the ten-tab cap that parseTabs also applies with take(10); opening an eleventh
            // tab is silently ignored.
            if (tabs.size >= 10) return@edit
            val tab = NamedPair(newTabId(), path)
            prefs[TABS_KEY] = serializeTabs(tabs + tab)
            prefs[ACTIVE_TAB_KEY] = tab.id
        }
    }

    suspend fun closeTab(id: String) {
        dataStore.edit { prefs ->
            val tabs = parseTabs(prefs[TABS_KEY].orEmpty())
            // Refuses to close the last remaining tab, and an unknown id is ignored below.
            if (tabs.size <= 1) return@edit
            val index = tabs.indexOfFirst { it.id == id }
            if (index < 0) return@edit
            val next = tabs.toMutableList().apply { removeAt(index) }
            prefs[TABS_KEY] = serializeTabs(next)
            if (prefs[ACTIVE_TAB_KEY] == id) {
                // The left neighbour becomes active: with [a,b,c], closing a at index 0 selects b,
                // and closing c at index 2 also selects b.
                prefs[ACTIVE_TAB_KEY] = next[(index - 1).coerceAtLeast(0)].id
            }
        }
    }

    suspend fun closeOthers(id: String) {
        dataStore.edit { prefs ->
            val tab = parseTabs(prefs[TABS_KEY].orEmpty()).firstOrNull { it.id == id } ?: return@edit
            prefs[TABS_KEY] = serializeTabs(listOf(tab))
            prefs[ACTIVE_TAB_KEY] = tab.id
        }
    }

    suspend fun selectTab(id: String) {
        dataStore.edit { prefs ->
            if (parseTabs(prefs[TABS_KEY].orEmpty()).any { it.id == id }) {
                prefs[ACTIVE_TAB_KEY] = id
            }
        }
    }

    suspend fun updateActivePath(path: String) {
        if (path.isBlank()) return
        dataStore.edit { prefs ->
            val tabs = parseTabs(prefs[TABS_KEY].orEmpty())
            if (tabs.isEmpty()) return@edit
            val activeId = prefs[ACTIVE_TAB_KEY].orEmpty()
            // A missing or stale active id falls back to the first tab, and the write below stores
            // that tab's id, repairing the active key.
            val index = tabs.indexOfFirst { it.id == activeId }.takeIf { it >= 0 } ?: 0
            // An unchanged path returns early without rewriting either key.
            if (tabs[index].path == path) return@edit
            prefs[TABS_KEY] = serializeTabs(tabs.toMutableList().also { it[index] = it[index].copy(path = path) })
            prefs[ACTIVE_TAB_KEY] = tabs[index].id
        }
    }

    private fun parseTabs(raw: String): List<NamedPair> {
        if (raw.isBlank()) return emptyList()
        return raw
            .split("\u0002")
            .mapNotNull { entry ->
                val parts = entry.split("\u0001")
                val id = parts.getOrNull(0)?.takeIf { it.isNotBlank() }
                val path = parts.getOrNull(1)?.takeIf { it.isNotBlank() }
                if (id == null || path == null) null else NamedPair(id, path)
            }
            .take(10)
    }

    // Tabs are separated by \u0002.
    private fun serializeTabs(tabs: List<NamedPair>): String {
        // Produces the format that parseTabs reads back.
        return tabs.joinToString(separator = "\u0002") { encodeTab(it) }
    }

    private fun newTabId(): String = UUID.randomUUID().toString()
}
