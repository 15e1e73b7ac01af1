/*
 * Shows the browser's open tabs as a grid of cards, with a top bar, a new-tab button and a
 * close-other-tabs action. TabSwitcherScreen collects the tab repository's state once and passes
 * the same State, coroutine scope and repository down to every part, so all of them read one
 * snapshot source. Taps never change the tab list directly: each one launches a suspend call on
 * the repository and relies on the next emitted TabsState to redraw the grid. Navigation to a
 * tab's path happens only after the matching repository call returns.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun TabSwitcherBody(
    onBack: () -> Unit,
    tabState: State<TabsState>,
    scope: CoroutineScope,
    repo: BrowserTabsRepository,
) {
    // TopBarContainer receives the app bar as its content; the tab state and repository are passed
    // on unchanged.
    TopBarContainer {
        TabSwitcherScaffold(onBack, tabState, scope, repo)
    }
}

private fun openFirstTab(
    scope: CoroutineScope,
    tabState: State<TabsState>,
    repo: BrowserTabsRepository,
) {
    // With no active tab there is no key to keep, so nothing is launched and every tab stays open.
    val activeKey = tabState.value.activeTab?.key ?: return
    // Launched on the screen's remembered scope, so leaving the composition cancels a closeOthers
    // call that has not finished.
    scope.launch { repo.closeOthers(activeKey) }
}

@Composable
private fun NewTabFab(
    scope: CoroutineScope,
    repo: BrowserTabsRepository,
    path: String,
    onTabClick: (String) -> Unit,
    tabState: State<TabsState>,
) {
    // At most 10 tabs may be open; the button then only shows the limit.
    val tabLimitReached = tabState.value.tabs.size >= 10
    // A click at the limit does nothing, while the label explains why.
    ExtendedFloatingActionButton(
        text = { TabLimitText(tabLimitReached) },
        icon = { Icon(Icons.Filled.Add, contentDescription = null) },
        onClick = {
            if (!tabLimitReached) {
                // openTab is awaited before onTabClick, so navigation happens only after the
                // repository has accepted the new tab for the given root path.
                scope.launch {
                    repo.openTab(path)
                    onTabClick(path)
                }
            }
        },
    )
}

@Composable
private fun TabListContent(
    tabState: State<TabsState>,
    scope: CoroutineScope,
    repo: BrowserTabsRepository,
    onTabClick: (String) -> Unit,
    paddingValues: PaddingValues,
) {
    // Adds the Scaffold's inset for the top bar to the fixed spacing, so the first row starts
    // below the bar rather than under it; the bottom works the same way.
    val gridTop = paddingValues.calculateTopPadding() + Spacing.topPadding
    val gridBottom = paddingValues.calculateBottomPadding() + Spacing.bottomPadding
    // Adaptive fits as many columns as allow each to be at least 168dp wide. Ignoring spacing, a
    // 400dp-wide grid gets 2 columns, because 3 × 168 = 504 exceeds 400.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 168.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = Spacing.horizontalPadding,
            top = gridTop,
            end = Spacing.horizontalPadding,
            bottom = gridBottom,
        ),
        verticalArrangement = Arrangement.spacedBy(Spacing.itemSpacing),
        horizontalArrangement = Arrangement.spacedBy(Spacing.itemSpacing),
    ) {
        TabGridContent(
            tabState = tabState,
            scope = scope,
            repo = repo,
            onTabClick = onTabClick,
            grid = this,
        )
    }
}

@Composable
private fun TabLimitText(tabLimitReached: Boolean) {
    // Both branches need a string resource; the limit string takes the same 10 used by the check
    // in NewTabFab, so the two must change together.
    val label = if (tabLimitReached) {
        stringResource(StringIds.tabLimitReached, 10)
    } else {
        stringResource(StringIds.newTab)
    }
    Text(label)
}

@Composable
private fun TabCardSubtitle(path: String) {
    // Full paths can be long, so they are capped at two lines and end in an ellipsis.
    Text(
        text = path,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun TabCardContent(
    showClose: Boolean,
    onClose: () -> Unit,
    selected: Boolean,
    title: String,
    tab: NamedPair,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.padding(Spacing.itemSpacing),
            verticalArrangement = Arrangement.spacedBy(Spacing.textSpacing),
        ) {
            // The selected card is marked three ways: a secondary-coloured circle, an open-folder
            // icon and an onSecondary tint; the others use a neutral surface colour and a closed
            // folder.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(
                        if (selected) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.surfaceContainerHighest,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (selected) Icons.Filled.FolderOpen else Icons.Filled.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (selected) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                text = title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmallEmphasized,
            )
            TabCardSubtitle(tab.path)
        }
        // Callers pass true only when more than one tab exists, so the last tab never shows a
        // close button.
        if (showClose) {
            CloseIconButton(
                onClick = onClose,
                title = title,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(Spacing.iconPadding),
            )
        }
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun CloseIconButton(
    onClick: () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onClick,
        shapes = IconButtonDefaults.shapes(),
        modifier = modifier,
    ) {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(StringIds.closeTab, title),
            modifier = Modifier.size(18.dp),
        )
    }
}

@Composable
private fun TabSwitcherActions(
    tabState: State<TabsState>,
    scope: CoroutineScope,
    repo: BrowserTabsRepository,
) {
    // Closing other tabs makes sense only when there is more than one tab, so the action is hidden
    // otherwise.
    if (tabState.value.tabs.size > 1) {
        TextButton(
            onClick = { openFirstTab(scope, tabState, repo) },
        ) { Text(stringResource(StringIds.closeOtherTabs)) }
    }
}

private fun TabGridContent(
    tabState: State<TabsState>,
    scope: CoroutineScope,
    repo: BrowserTabsRepository,
    onTabClick: (String) -> Unit,
    grid: LazyGridScope,
) {
    // The list is read once here; item lambdas index into this same snapshot, while the selection
    // and close-button checks reread tabState when each item composes.
    val tabs = tabState.value.tabs
    // Keys come from tab.key, so cards keep their state when tabs move; the lazy grid requires
    // each key to be unique, so two tabs with the same key would fail here.
    grid.items(
        count = tabs.size,
        key = { index -> getTabKey(tabs[index]) },
        contentType = { null },
        itemContent = { index ->
            val tab = tabs[index]
            val isSelected = tab.key == tabState.value.activeTab?.key
            val showClose = tabState.value.tabs.size > 1
            TabCard(
                tab = tab,
                isSelected = isSelected,
                showClose = showClose,
                onClick = {
                    scope.launch {
                        // The tab is selected in the repository before navigating, so the
                        // destination finds it already active.
                        repo.selectTab(tab.key)
                        onTabClick(tab.path)
                    }
                },
                onRemove = { scope.launch { repo.closeTab(tab.key) } },
            )
        },
    )
}

private fun getTabKey(tab: NamedPair): String = tab.key

@Composable
private fun TabCard(
    tab: NamedPair,
    isSelected: Boolean,
    showClose: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    // Uses the last path segment as the title, e.g. "/a/b/Docs" gives "Docs". For "/" File.name is
    // empty, so the full path is shown instead. The result is recomputed only when the path
    // changes.
    val tabTitle = remember(tab.path) { File(tab.path).name.ifBlank { tab.path } }
    val containerColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh
    val contentColor = if (isSelected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurface
    // clip comes before clickable so the touch ripple stays inside the card shape.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp)
            .clip(AppShapes.card)
            .clickable(
                onClickLabel = stringResource(StringIds.openTab, tabTitle),
                onClick = onClick,
            ),
        shape = AppShapes.card,
        color = containerColor,
        contentColor = contentColor,
    ) {
        TabCardContent(showClose, onRemove, isSelected, tabTitle, tab)
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun TabSwitcherScaffold(
    onBack: () -> Unit,
    tabState: State<TabsState>,
    scope: CoroutineScope,
    repo: BrowserTabsRepository,
) {
    // Only the app bar is built here; it is wrapped by TabSwitcherBody and placed by the Scaffold
    // in TabSwitcherScreen.
    TopAppBar(
        title = { Text(stringResource(StringIds.tabs)) },
        navigationIcon = {
            IconButton(
                onClick = onBack,
                shapes = IconButtonDefaults.shapes(),
            ) {
                // Left without a content description.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        },
        actions = { TabSwitcherActions(tabState, scope, repo) },
        colors = topBarColors(),
    )
}

@Composable
fun TabSwitcherScreen(
    onTabClick: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tab repository and file repository both come from the composition-local app container.
    val container = LocalAppContainer.current
    val repo = container.tabRepository
    // An empty TabsState is shown until the repository emits. Collection pauses while the lifecycle
    // is below STARTED.
    val tabState = repo.state.collectAsStateWithLifecycle(initialValue = TabsState())
    // This single scope runs every repository call made from this screen and is cancelled when the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()
    // The root for new tabs is looked up once per container instance, not on every recomposition.
    val path = remember(container) { container.fileRepository.externalRoot() }
    val background = MaterialTheme.colorScheme.surface
    Scaffold(
        modifier = modifier,
        topBar = { TabSwitcherBody(onBack, tabState, scope, repo) },
        floatingActionButton = {
            NewTabFab(
                scope = scope,
                repo = repo,
                path = path,
                onTabClick = onTabClick,
                tabState = tabState,
            )
        },
        containerColor = background,
        content = { paddingValues ->
            TabListContent(
                tabState = tabState,
                scope = scope,
                repo = repo,
                onTabClick = onTabClick,
                paddingValues = paddingValues,
            )
        },
    )
}
