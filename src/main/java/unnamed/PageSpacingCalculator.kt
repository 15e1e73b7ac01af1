/*
 * Page-spacing strategy within an id5 scope; FillAvailableSpace ignores pageSpacing and returns
 * all of the available space.
 */
package unnamed

interface PageSpacingCalculator {
    fun id5.calculateSpacing(availableSpace: Int, pageSpacing: Int): Int

    object FillAvailableSpace : PageSpacingCalculator {
        override fun id5.calculateSpacing(availableSpace: Int, pageSpacing: Int): Int =
            availableSpace
    }
}
