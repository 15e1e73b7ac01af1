package unnamed

import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Close
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Browser-style tab strip.
 *
 * Renders as a horizontally-scrolling row of tab chips — one per open
 * tab, labelled with the last segment of the tab's path (or the home
 * label for a tab at [homePath]). The chip whose id matches [activeTabId]
 * uses the active colors; a tap calls [onTabSelect] with the tab's id.
 * While more than one tab is open each chip has an inline close button
 * that calls [onTabClose], and a trailing new-tab chip calls [onNewTab].
 *
 * Hidden unless more than one tab is open.
 */
@Composable
fun BrowserTabStrip(
    tabs: List<NamedPair>,
    activeTabId: String,
    homePath: String,
    onTabSelect: (String) -> Unit,
    onTabClose: (String) -> Unit,
    onNewTab: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The strip, including the new-tab chip, shows only while two or more tabs are open. One
    // spring stiffness is used for both entering and leaving.
    AnimatedVisibility(
        visible = tabs.size > 1,
        enter = fadeIn() + expandVertically(spring(stiffness = 400f)),
        exit = fadeOut() + shrinkVertically(spring(stiffness = 400f)),
    ) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = Spacing.medium, vertical = Spacing.small),
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Resolved once per composition of the row rather than once per tab.
            val homeLabel = stringResource(ResourceIds.tabHome)
            tabs.forEach { tab ->
                val isActive = tab.id == activeTabId
                // Label and icon both use exact string equality with homePath, so "/docs" and
                // "/docs/" are treated as different paths.
                val label = tabLabelFor(tab.path, homePath, homeLabel)
                val isHome = tab.path == homePath
                // While one tab or none is left, the close button is left out, including while the
                // strip is still animating out.
                TabChip(
                    label = label,
                    isHome = isHome,
                    active = isActive,
                    onClose = if (tabs.size > 1) {
                        { onTabClose(tab.id) }
                    } else null,
                    onClick = { onTabSelect(tab.id) },
                )
            }
            // Placed after every tab, so it scrolls with the chips and sits at the end of the row.
            NewTabChip(onClick = onNewTab)
        }
    }
}

@Composable
fun NewTabChip(onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = AppShapes.pill,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.padding(7.dp),
        )
    }
}

@Composable
fun TabChip(
    label: String,
    isHome: Boolean,
    active: Boolean,
    onClose: (() -> Unit)?,
    onClick: () -> Unit,
) {
    // Container and content colors switch as a pair, so the label and icons follow the active
    // state.
    val container = if (active) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceContainerHigh
    }
    val onContainer = if (active) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        onClick = onClick,
        shape = AppShapes.pill,
        color = container,
        contentColor = onContainer,
    ) {
        // The end padding shrinks when a close button is present, because that button adds its own
        // 3.dp end inset.
        Row(
            modifier = Modifier.padding(
                start = Spacing.medium,
                end = if (onClose != null) Spacing.extraSmall else Spacing.medium,
            ),
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (isHome) Icons.Filled.Home
                else Icons.Filled.Folder,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            // Labels are capped at 120.dp on one line, so long names end in an ellipsis. The
            // vertical padding sets the chip height.
            Text(
                text = label,
                modifier = Modifier.widthIn(max = 120.dp).padding(vertical = 10.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
            if (onClose != null) {
                // Close button tinted with a faint wash of the chip's content color.
                Surface(
                    onClick = onClose,
                    modifier = Modifier.padding(end = 3.dp),
                    shape = AppShapes.pill,
                    color = LocalContentColor.current.copy(alpha = 0.12f),
                ) {
                    Box(
                        modifier = Modifier.size(28.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The description includes the label, so each tab's close button can be
                        // told apart.
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription =
                                stringResource(ResourceIds.closeTab, label),
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Resolve the display label for a tab anchored at [path]. Tabs at
 * [homePath] are labelled with [homeLabel]; everything else uses the
 * last segment of the path (trailing slashes ignored), or the whole
 * path when that segment is blank.
 */
fun tabLabelFor(path: String, homePath: String, homeLabel: String): String {
    // Only an exact match uses the home label.
    if (path == homePath) return homeLabel
    // Trailing slashes go first, so "/a/b/" gives "b". A path with no slash, such as "docs", is
    // returned whole.
    val leaf = path.trimEnd('/').substringAfterLast('/')
    // A path of "/" trims to an empty leaf, so the label falls back to "/".
    return leaf.ifBlank { path }
}
