package unnamed

/**
 * Forwards each query string unchanged to the view model's onQueryChange.
 */
class QueryChangeRef(
    private val receiver: SearchViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.updateQuery(p1)
    }
}
