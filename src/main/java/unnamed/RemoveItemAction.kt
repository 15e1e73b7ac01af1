/*
 * When invoked, calls viewModel.include with the stored path; ExcludedItemContent uses it as a
 * row's remove action.
 */
package unnamed

internal class RemoveItemAction(
    private val viewModel: AnalyzerViewModel,
    private val path: String,
) : () -> Unit {
    override fun invoke() = viewModel.include(path)
}
