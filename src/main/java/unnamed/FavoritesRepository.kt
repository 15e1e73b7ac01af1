/*
 * Keeps the favourite paths in a StateFlow and mirrors each change into private SharedPreferences.
 * Observers see the new set at once, and the stored copy is written asynchronously.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The paths the user marked as favourites, kept across runs. */
class FavoritesRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("fylo_favorites", Context.MODE_PRIVATE)
    /**
     * Read from preferences once, at construction; afterwards the flow is the only source read.
     */
    private val state = MutableStateFlow(prefs.getStringSet(KEY, emptySet()).orEmpty().toSet())

    val paths: StateFlow<Set<String>> = state.asStateFlow()

    fun add(path: String) = save(state.value + path)

    fun remove(path: String) = save(state.value - path)

    fun toggle(path: String) = if (path in state.value) remove(path) else add(path)

    @Synchronized
    private fun save(paths: Set<String>) {
        state.value = paths
        prefs.edit().putStringSet(KEY, paths).apply()
    }

    private companion object {
        const val KEY = "paths"
    }
}
