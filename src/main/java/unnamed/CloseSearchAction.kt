/*
 * Packs a keyboard controller, which may be null, together with the search's expanded and query
 * states into a no-argument callback that forwards all three to closeSearch.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

class CloseSearchAction(
    val controller: SoftwareKeyboardController?,
    val expanded: MutableState<Boolean>,
    val query: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        closeSearch(controller, expanded, query)
    }
}
