package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

/** The four tabs of the app shell's nav bar, in bar order. */
enum class Route(val labelRes: Int, val icon: ImageVector) {
    HOME(R.string.route_home, Icons.Filled.Home),
    BROWSE(R.string.route_browse, Icons.Filled.Folder),
    SEARCH(R.string.route_search, Icons.Filled.Search),
    TOOLS(R.string.route_tools, Icons.Filled.Build),
}

/**
 * The tab a nav-graph route belongs to, or null on screens that hide the nav bar. Only the tab
 * roots count: "home", a "browse/..." folder, "search" and "tools".
 */
fun routeFromString(route: String?): Route? = when {
    route == null -> null
    route == "home" -> Route.HOME
    route.startsWith(RouteNameResolver.BROWSE_PREFIX) -> Route.BROWSE
    route == "search" -> Route.SEARCH
    route == "tools" -> Route.TOOLS
    else -> null
}
