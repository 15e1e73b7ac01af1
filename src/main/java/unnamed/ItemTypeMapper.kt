package unnamed

// All items share the same (null) content type
private class ItemTypeMapper(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(item: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[item]
        return null
    }
}
