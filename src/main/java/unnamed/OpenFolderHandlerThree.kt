package unnamed

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/**
 * The settings State is passed whole, so openFolder reads its current value, possibly null.
 */
class OpenFolderHandlerThree(
    private val appContainer: AppContainer,
    private val view: NavHostController,
    private val settingsState: State<FyloSettings?>,
) : (String) -> Unit {
    // Both trailing flags of openFolder keep their default values.
    override fun invoke(path: String) { openFolder(appContainer, view, settingsState, path) }
}
