/*
 * Always yields null after reading list[index], so invalid indexes fail as a direct lookup would.
 */
package unnamed

class NullListKey(
    private val list: List<*>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        list[index]
        return null
    }
}
