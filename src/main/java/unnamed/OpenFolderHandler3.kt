/*
 * Forwards each folder path, with the captured container, navHost and settingsState, to
 * NavHostRoutes.openFolder, so an instance serves as a (String) -> Unit.
 */
package unnamed

class OpenFolderHandler3(
    private val container: AppContainer,
    private val navHost: androidx.navigation.NavHostController,
    private val settingsState: androidx.compose.runtime.State<FyloSettings?>,
) : (String) -> Unit {
    fun onFolderSelected(path: String) {
        NavHostRoutes.openFolder(container, navHost, settingsState, path)
    }

    override fun invoke(p1: String) = onFolderSelected(p1)
}
