/*
 * Passes each changed query string to the view model's updateQuery.
 */
package unnamed

class QueryChangeRef(
    private val receiver: SearchViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        receiver.updateQuery(query)
    }
}
