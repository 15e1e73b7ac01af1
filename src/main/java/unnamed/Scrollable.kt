package unnamed

/**
 * A container that runs scroll operations and reports whether it can scroll.
 */
interface Scrollable {

    /**
     * Runs [block] as a scroll operation with the given [scrollPriority].
     *
     * @param scrollPriority the priority of this scroll operation
     * @param block the operation to be performed on the scroll state
     */
    suspend fun scroll(
            scrollPriority: ScrollPriority = ScrollPriority.Default,
            block: suspend lpg.() -> Unit
    )

    /**
     * This has no default. The forward and backward checks below return true unless overridden.
     */
    fun canScroll(): Boolean

    /**
     * Scrolls by [delta].
     */
    fun scrollBy(delta: Float): Float

    /**
     * Returns true if the container can scroll forward
     */
    fun canScrollForward(): Boolean = true

    /**
     * Returns true if the container can scroll backward
     */
    fun canScrollBackward(): Boolean = true
}
