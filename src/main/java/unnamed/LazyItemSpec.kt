/*
 * Holds one interval's optional per-index key function, its per-index type function and the
 * composable that renders each item index.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope

import androidx.compose.runtime.Composable

internal class LazyItemSpec(
    override val key: ((index: Int) -> Any)?,
    override val type: (index: Int) -> Any?,
    val item: @Composable LazyItemScope.(index: Int) -> Unit,
) : LazyIntervalContent.IntervalContent
