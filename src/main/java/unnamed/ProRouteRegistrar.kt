/*
 * Suspend callback that ignores its scope and navigates to "pro", with companion functions passed
 * by reference supplying the back-stack options.
 */
package unnamed

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder
import kotlinx.coroutines.CoroutineScope

class ProRouteRegistrar(private val navController: NavHostController) : suspend (CoroutineScope) -> Unit {
    // Opens "pro" and removes the plugin detail screen from the back stack.
    override suspend fun invoke(scope: CoroutineScope) {
        navController.navigate("pro", ::registerPluginRoutes)
    }

    companion object {
        /**
         * The target is the route pattern with its {pluginId} placeholder rather than a concrete
         * id, and the inclusive flag pops that entry too.
         */
        fun registerPluginRoutes(builder: NavOptionsBuilder): Unit =
            builder.popUpTo("plugin_detail/{pluginId}", ::configureDetailOptions)

        fun configureDetailOptions(options: PopUpToBuilder) { options.inclusive = true }
    }
}
