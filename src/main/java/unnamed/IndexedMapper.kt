/*
 * Maps an index to mapper(items[index]), so an out-of-range index throws from the list.
 */
package unnamed

class IndexedMapper(
    private val mapper: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?>
{
    fun mapAt(index: Int): Any? = mapper(items[index])

    override fun invoke(index:Int):Any?=mapAt(index)
}
