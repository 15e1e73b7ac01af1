/*
 * Maps a numeric index to the mapper's result for that list element.
 */
package unnamed

private class IndexedListMapper(
    private val mapper: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any) -> Any? {
    override fun invoke(i: Any): Any? = mapper(list[(i as Number).toInt()])
}
