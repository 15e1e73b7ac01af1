/*
 * Yields null for every log index, but reading items[index] first still throws when the index is
 * out of range.
 */
package unnamed

class EmptyItemProvider(private val items: List<RunLog>) : (Int) -> Any? {
    fun getEmptyItem(index: Int): Unit? {
        items[index]
        return null
    }

    override fun invoke(index: Int): Any? = getEmptyItem(index)
}
