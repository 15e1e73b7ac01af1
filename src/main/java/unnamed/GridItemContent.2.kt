package unnamed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector

class GridItemContent(
    private val items: List<Any?>,
    private val titleSelector: Function1<Any?, String>,
    private val subtitleSelector: Function1<Any?, String>,
    private val iconSelector: Function1<Any?, ImageVector>,
    private val checkedSelector: Function1<Any?, Boolean>,
    private val onSelect: Function1<Any?, Unit>,
)
{
    @Composable
    fun RenderItem(
        scope: LazyGridItemScope,
        index: Int,
    )
    {
        // An index outside items throws here.
        val item = items[index]
        mediaToolCard(
            titleSelector(item),
            subtitleSelector(item),
            iconSelector(item),
            checkedSelector(item),
            remember(onSelect, item) { { onSelect(item) } },
        )
    }
}
