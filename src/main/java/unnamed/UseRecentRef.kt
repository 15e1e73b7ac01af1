/*
 * Puts a chosen query string into the view model through setQuery.
 */
package unnamed

class UseRecentRef(
    private val receiver: SearchViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        receiver.setQuery(query)
    }
}
