package unnamed

/** Reads the element at the given index and yields null for it. */
private class NullKeyMapper(
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = mapNullKey(index)

    /**
     * The element is still read, so a bad index throws before null.
     */
    private fun mapNullKey(index: Int): Any? = items[index].let { null }
}
