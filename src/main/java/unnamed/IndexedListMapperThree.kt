/*
 * Looks up the list element at the given numeric index and returns mapper's result.
 */
package unnamed

private class IndexedListMapperThree(
    private val mapper: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any) -> Any? {
    override fun invoke(i: Any): Any? = mapper(list[(i as Number).toInt()])
}
