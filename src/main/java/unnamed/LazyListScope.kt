/*
 * Declares the builder scope for adding single items or counted runs of items to a lazy list, each
 * with an optional key, span and content type.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope

import androidx.compose.runtime.Composable

interface LazyListScope {


    fun item(key: Any? = null, span: ((ItemSpanScope) -> ItemSpan)? = null, contentType: Any? = null, content: @Composable (LazyItemScope) -> Unit)

    // Default content type factory: every item gets a null content type.
    object DefaultContentType : (Int) -> Nothing? {
        override fun invoke(index: Int): Nothing? = null
    }

    fun items(
        count: Int,
        key: ((Int) -> Any)? = null,
        span: ((ItemSpanScope, Int) -> ItemSpan)? = null,
        contentType: (Int) -> Any? = DefaultContentType,

        itemContent: @Composable LazyItemScope.(Int) -> Unit
    )
}
