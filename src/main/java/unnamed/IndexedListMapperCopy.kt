/*
 * Function that casts its argument to Number and applies mapper to that list element.
 */
package unnamed

private class IndexedListMapperCopy(
    private val mapper: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any) -> Any? {
    override fun invoke(i: Any): Any? = mapper(list[(i as Number).toInt()])
}
