/*
 * Maps a list position to the result of applying transform to that element.
 */
package unnamed

class IndexedItemMapper(
    private val transform: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return transform.invoke(items[index])
    }
}
