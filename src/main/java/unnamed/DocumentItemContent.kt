/*
 * Renders one source row of a lazy list by index, with its open action bound to the context and
 * its select action to the container's chat service.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class DocumentItemContent(
    private val items: List<SourceRow>,
    private val context: Context,
    private val container: AppContainer,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val item = items[index]
        SourceRowEntry(item, OpenItemAction(item, context), SelectItemAction(container, item))
    }
}
