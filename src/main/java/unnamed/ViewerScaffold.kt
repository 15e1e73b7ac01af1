/*
 * Lays out a full-screen file viewer: a top bar that slides and fades with topBarVisible, a
 * read-aloud bar at the bottom, and the caller's content between them, padded by the scaffold's
 * insets. The More button only sets a local flag. While that flag is set, a grouped action sheet
 * is built from the optional entries and the caller's menu items. Each entry clears the flag
 * before it runs its own action. One remembered read-aloud controller serves both the bottom bar
 * and the read-aloud entry.
 */
package unnamed



import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

/**
 * The caller's actions are drawn before the fixed Share and More buttons. In the sheet, menuItems
 * come after read aloud and before Print, Properties and Open with system app, and Open with
 * system app is always last.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ViewerScaffold(
    title: String,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onOpenWithSystemApp: () -> Unit,
    modifier: Modifier = Modifier,
    topBarVisible: Boolean = true,
    actions: @Composable () -> Unit = {},
    menuItems: List<ActionItem> = emptyList(),
    onProperties: (() -> Unit)? = null,
    filePath: String? = null,
    onPrint: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The bottom ReadAloudBar and the read-aloud menu entry both use this one remembered instance.
    val controller = rememberViewerController()
    val readAloudLabel = stringResource(R.string.read_aloud)
    val propertiesLabel = stringResource(R.string.properties)
    // remember keeps the flag across recompositions only; it is not saved, so the sheet starts
    // closed whenever this composable enters composition again.
    var menuVisible by remember { mutableStateOf(false) }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            AnimatedVisibility(
                visible = topBarVisible,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                ViewerBarSurface {
                    TopAppBar(
                        title = {
                            Text(
                                title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        },
                        navigationIcon = {
                            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                        },
                        actions = {
                            actions()
                            IconButton(onClick = onShare) { Icon(Icons.Default.Share, contentDescription = "Share") }
                            IconButton(onClick = { menuVisible = true }) { Icon(Icons.Default.MoreVert, contentDescription = "More") }
                        },
                        colors = viewerTopBarColors(),
                    )
                }
            }
        },
        bottomBar = { ReadAloudBar(controller = controller) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            content()
        }
    }
    if (menuVisible) {
        // Every entry closes the sheet before running its own action.
        val items = buildList {
            // Read aloud is offered only when a path is given and FileTypes.isText accepts it, and
            // it is then the first entry.
            if (filePath != null && FileTypes.isText(filePath)) {
                add(
                    ActionItem(
                        Icons.Default.RecordVoiceOver,
                        readAloudLabel,
                        action = { menuVisible = false; controller.readAloud(filePath) },
                    )
                )
            }
            for (item in menuItems) {
                // Only action changes: it closes the sheet first, then runs the caller's action.
                // Icon and label are kept.
                add(item.copy(action = { menuVisible = false; item.action() }))
            }
            // Print is left out when no callback is supplied.
            if (onPrint != null) {
                add(ActionItem(Icons.Default.Print, "Print", action = { menuVisible = false; onPrint() }))
            }
            if (onProperties != null) {
                add(
                    ActionItem(
                        Icons.Default.Info,
                        propertiesLabel,
                        action = { menuVisible = false; onProperties() },
                    )
                )
            }
            // Added unconditionally, so the sheet always has at least this entry.
            add(
                ActionItem(
                    Icons.Default.OpenInNew,
                    "Open with system app",
                    action = { menuVisible = false; onOpenWithSystemApp() },
                )
            )
        }
        // Dismissing the sheet without choosing an entry also clears the flag, and the viewer
        // title is reused as the sheet title.
        GroupedActionSheet(items, { menuVisible = false }, title = title)
    }
}
