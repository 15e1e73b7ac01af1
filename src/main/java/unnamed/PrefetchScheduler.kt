/*
 * Schedules a prefetch for an index, with an optional completion callback.
 */
package unnamed

import androidx.compose.ui.text.android.TextLayout

interface PrefetchScheduler {
    fun schedulePrefetch(index: Int, onPrefetchFinished: ((Any) -> Unit)? = null): TextLayout.LineSegment
}
