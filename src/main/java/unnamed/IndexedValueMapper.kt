/*
 * Turns an index into the mapper's result for the run log at that position.
 */
package unnamed

class IndexedValueMapper(private val mapper: (RunLog) -> Any, private val items: List<RunLog>) : (Int) -> Any {
    fun getValueAt(index: Int): Any = mapper(items[index])

    override fun invoke(index: Int): Any = getValueAt(index)
}
