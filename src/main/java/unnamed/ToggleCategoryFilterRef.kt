package unnamed

/**
 * Passes each given category straight to the view model's toggleCategoryFilter.
 */
class ToggleCategoryFilterRef(
    private val receiver: SearchViewModel,
) : (FileCategory) -> Unit {
    override fun invoke(p1: FileCategory) {
        receiver.toggleCategory(p1)
    }
}
