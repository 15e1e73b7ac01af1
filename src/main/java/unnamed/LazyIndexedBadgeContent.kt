/*
 * Renders one run entry row in a lazy list, shaped by its position.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class LazyIndexedBadgeContent(private val entries: List<RunEntry>, private val run: RunLog, private val map: Map<String, String>) {
    @Composable
    fun LazyItemScope.renderBadgeItem(index: Int) {
        val entry = entries[index]
        // The count given to pillShape is capped at 200, so a run with 350 entries is shaped as if
        // it had 200.
        EntryRowWithMap(entry, pillShape(index, run.entries.size.coerceAtMost(200)), map)
    }
}
