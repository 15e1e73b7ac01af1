/*
 * Forwards each tapped category to toggleCategory on the view model.
 */
package unnamed

class ToggleCategoryFilterRef(
    private val receiver: SearchViewModel,
) : (FileCategory) -> Unit {
    override fun invoke(category: FileCategory) {
        receiver.toggleCategory(category)
    }
}
