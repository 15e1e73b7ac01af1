/*
 * Writes the clicked category into the shared selection state and replaces whatever was selected
 * before.
 */
package unnamed

import androidx.compose.runtime.MutableState

internal class ItemClickedHandler(
    private val selection: MutableState<CategorySelection?>,
) : (CategorySelection) -> Unit {
    override fun invoke(cat: CategorySelection) { selection.value = cat }
}
