package unnamed

/** Maps an index to [transform] applied to that index and the item of [list] at it. */
class IndexedItemMapper(
    private val transform: (Int, Any?) -> Any?,
    private val list: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside list throws IndexOutOfBoundsException before transform is called.
     */
    override fun invoke(index: Int): Any? = transform(index, list[index])
}
