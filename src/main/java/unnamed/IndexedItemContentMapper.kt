/*
 * Adapts a two-argument mapper to index-only lookups, passing it both the index and the rule at
 * that index.
 */
package unnamed

class IndexedItemContentMapper(private val mapper: (Int, Rule) -> Any, private val items: List<Rule>) : (Int) -> Any {
    fun getIndexedContent(index: Int): Any = mapper(index, items[index])

    override fun invoke(index: Int): Any = getIndexedContent(index)
}
