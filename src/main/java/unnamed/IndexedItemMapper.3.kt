package unnamed

/** Maps a grid index to the value [transform] gives for the item at that index. */
internal class IndexedItemMapper(
    private val items: List<Any?>,
    private val transform: (Any?) -> Any?,
) : (Int) -> Any? {
    /**
     * The index must be within the bounds of items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = transform(items[index])
}
