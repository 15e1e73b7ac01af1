/*
 * Wraps NavHostRoutes.openFolder as a (String) -> Unit callback, sending each path along with the
 * captured container, navHost and settingsState.
 */
package unnamed

class OpenFolderHandler(
    private val container: AppContainer,
    private val navHost: androidx.navigation.NavHostController,
    private val settingsState: androidx.compose.runtime.State<FyloSettings?>,
) : (String) -> Unit {
    fun onFolderSelected(path: String) {
        NavHostRoutes.openFolder(container, navHost, settingsState, path)
    }

    override fun invoke(p1: String) = onFolderSelected(p1)
}
