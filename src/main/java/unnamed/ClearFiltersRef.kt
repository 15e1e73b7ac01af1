package unnamed

/**
 * Zero-argument callback that calls resetFilters on the view model each time it runs.
 */
class ClearFiltersRef(
    private val receiver: SearchViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.resetFilters()
    }
}
