package unnamed

/**
 * Passes the chosen recent query string to the view model's useRecent.
 */
class UseRecentRef(
    private val receiver: SearchViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.setQuery(p1)
    }
}
