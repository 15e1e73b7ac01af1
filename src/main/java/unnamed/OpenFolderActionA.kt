/*
 * Wraps NavHostRoutes.openFolder as a path callback; settings stays a State, so openFolder
 * receives the live holder, not a snapshot.
 */
package unnamed

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class OpenFolderActionA(
    private val container: AppContainer,
    private val navHost: NavHostController,
    private val settings: State<FyloSettings>,
) : (String) -> Unit {
    override fun invoke(path: String) {
        NavHostRoutes.openFolder(container, navHost, settings, path)
    }
}
