package unnamed

/** Looks up the item of [list] at an index and yields no value (`null`) for it. */
class ListIndexGetter(
    private val list: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is discarded, but an out-of-range index still throws here.
        list[index]
        return null
    }
}
