/*
 * Yields null for every rule index, but reading items[index] first still throws when the index is
 * out of range.
 */
package unnamed

class NullItemProvider(private val items: List<Rule>) : (Int) -> Any? {
    fun getNullItem(index: Int): Unit? {
        items[index]
        return null
    }

    override fun invoke(index: Int): Any? = getNullItem(index)
}
