/*
 * Creates a NestedPrefetchStrategy that prefetches two nested items unless a count is given.
 */
package unnamed

class PrefetchFactory private constructor() {
    companion object {
        @JvmStatic
        fun createPrefetch(nestedPrefetchItemCount: Int = 2): PrefetchStrategy {
            return NestedPrefetchStrategy(nestedPrefetchItemCount)
        }
    }
}
