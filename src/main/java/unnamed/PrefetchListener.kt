/*
 * Callback interface that receives a Compose PrefetchRequest through onPrefetch.
 */
package unnamed

import androidx.compose.foundation.lazy.layout.PrefetchRequest

@ExperimentalApi
interface PrefetchListener {
    fun onPrefetch(prefetchRequest: PrefetchRequest)
}
