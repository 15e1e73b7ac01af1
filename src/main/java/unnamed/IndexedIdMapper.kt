/*
 * Turns an element mapping into a function over positions: invoke looks up list[index] and returns
 * whatever callback gives for it.
 */
package unnamed

class IndexedIdMapper(
    val callback: (Any?) -> Any?,
    val list: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return callback(list[index])
    }
}
