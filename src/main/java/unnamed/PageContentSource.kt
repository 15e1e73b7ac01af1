/*
 * Feeds a lazy pager one interval that covers all pageCount pages, each sharing the key function
 * and page composable.
 */
package unnamed

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.layout.IntervalList
import androidx.compose.foundation.lazy.layout.LazyLayoutIntervalContent
import androidx.compose.foundation.lazy.layout.MutableIntervalList
import androidx.compose.runtime.Composable

@OptIn(ExperimentalFoundationApi::class)
internal class PageContentSource(
    val pageContent: @Composable (LazyPagerScope, Int) -> Unit,
    val keyFunction: ((Int) -> Any)?,
    val pageCount: Int,
) : LazyLayoutIntervalContent<PageSpec>() {

    /**
     * With pageCount 5, indices 0 to 4 all resolve to this one PageSpec.
     */
    override val intervals: IntervalList<PageSpec> = MutableIntervalList<PageSpec>().apply {
        addInterval(
            pageCount,
            PageSpec(keyFunction, pageContent)
        )
    }
}
