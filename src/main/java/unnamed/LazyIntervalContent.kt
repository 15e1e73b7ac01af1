/*
 * Resolves content type and key for a flat item index by finding the interval that holds it and
 * translating the index to an interval-local one.
 */
package unnamed

import androidx.compose.foundation.lazy.layout.MutableIntervalList

abstract class LazyIntervalContent<Interval : LazyIntervalContent.IntervalContent> {
  abstract fun getIntervals(): MutableIntervalList<Interval>

  fun getItemCount(): Int = getIntervals().size

  fun getContentType(index: Int): Any? {
    val interval = getIntervals()[index]
    // For example, an interval starting at 10 asked for index 13 gets local index 3.
    val indexInInterval = index - interval.startIndex
    return interval.content.type(indexInInterval)
  }

  interface IntervalContent {
    val type: (index: Int) -> Any? get() = { null }
    val key: ((index: Int) -> Any)? get() = null
  }

  fun getItemKey(index: Int): Any {
    val interval = getIntervals()[index]
    val indexInInterval = index - interval.startIndex
    // The fallback applies only when the interval defines no key lambda, because the lambda itself
    // returns a non-null value.
    return interval.content.key?.invoke(indexInInterval) ?: defaultItemKey(index)
  }
}
