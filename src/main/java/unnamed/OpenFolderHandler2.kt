/*
 * Acts as a (String) -> Unit callback: each path goes to NavHostRoutes.openFolder together with
 * the stored container, navHost and settingsState.
 */
package unnamed

class OpenFolderHandler2(
    private val container: AppContainer,
    private val navHost: androidx.navigation.NavHostController,
    private val settingsState: androidx.compose.runtime.State<FyloSettings?>,
) : (String) -> Unit {
    fun onFolderSelected(path: String) {
        NavHostRoutes.openFolder(container, navHost, settingsState, path)
    }

    override fun invoke(p1: String) = onFolderSelected(p1)
}
