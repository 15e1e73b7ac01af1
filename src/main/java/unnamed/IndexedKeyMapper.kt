/*
 * Turns an index into the mapper's result for the rule at that position.
 */
package unnamed

class IndexedKeyMapper(private val mapper: (Rule) -> Any, private val items: List<Rule>) : (Int) -> Any {
    fun getKeyAt(index: Int): Any = mapper(items[index])

    override fun invoke(index: Int): Any = getKeyAt(index)
}
