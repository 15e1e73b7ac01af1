/*
 * Index-to-value function: list element at the index, passed through mapper.
 */
package unnamed

private class IndexedListMapperTwo(
    private val mapper: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any) -> Any? {
    override fun invoke(i: Any): Any? = mapper(list[(i as Number).toInt()])
}
