package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource

/** The first entry of the image viewer's menu: its icon, label and the route it opens. */
data class PrimaryMenuAction(val icon: ImageVector, val label: String, val route: String)

/** The image viewer's primary menu entry opens the image tools. */
@Composable
fun rememberPrimaryMenuAction(): PrimaryMenuAction {
    val tool = Tool.IMAGE_TOOLS
    val label = stringResource(tool.titleRes)
    return PrimaryMenuAction(tool.icon, label, tool.name.lowercase())
}
