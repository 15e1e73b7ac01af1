/*
 * Handles choosing a category. A directory that has a path sends the view model into it, and
 * anything else becomes the selection.
 */
package unnamed

import androidx.compose.runtime.MutableState

internal class ItemSelectedHandler(
    private val viewModel: AnalyzerViewModel,
    private val selection: MutableState<CategorySelection?>,
) : (CategorySelection) -> Unit {
    override fun invoke(cat: CategorySelection) {
        // A directory whose path is null falls through to the else branch and becomes the
        // selection.
        if (cat.path != null && cat.isDirectory) viewModel.navigateTo(cat.path)
        else selection.value = cat
    }
}
