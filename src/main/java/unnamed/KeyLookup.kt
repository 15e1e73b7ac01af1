package unnamed

// Every row has a null content type; the item is still read at the index.
class KeyLookup(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read throws for an out-of-range index even though the value is discarded.
        items[index]
        return null
    }
}
