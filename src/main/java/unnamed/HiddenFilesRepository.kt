/*
 * Holds the hidden paths as a StateFlow seeded from shared preferences; hide and unhide both go
 * through save, which updates the flow and persists the same set.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The paths the user hid from listings, kept in shared preferences. */
class HiddenFilesRepository(context: Context) {
    private val prefs = context.getSharedPreferences("hidden_files", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(prefs.getStringSet(KEY, emptySet()).orEmpty())
    val paths: StateFlow<Set<String>> = state.asStateFlow()

    fun hide(paths: Collection<String>) = save(state.value + paths)

    fun unhide(path: String) = save(state.value - path)

    private fun save(paths: Set<String>) {
        state.value = paths
        // apply writes asynchronously, so collectors already see the new set before it reaches
        // disk.
        prefs.edit().putStringSet(KEY, paths).apply()
    }

    private companion object {
        const val KEY = "paths"
    }
}
