/*
 * Builds the home tab as one scrolling list: an optional storage-permission banner and a loading
 * placeholder come first, then each section in the order settings.homeSections gives. Data comes
 * from two flows, the HomeViewModel's UI state and the settings. Each section's items are keyed
 * with a section prefix, so ids from different lists don't collide. Taps report upward through the
 * on... callbacks, except the favourites menu, which receives the app container, a coroutine scope
 * and the snackbar host created here. Storage access is re-checked on each resume, and
 * pull-to-refresh goes to the view model.
 */
package unnamed

import android.os.Environment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Screenshot
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File

/**
 * The home tab (route "home"): storage volumes, category cards, folder shortcuts, pinned folders,
 * favourites, recent files and the tools card, in the order the home sections are set to. Built
 * from HomeViewModel and the parts in HomeComponents, StorageCard, HomeComposables and
 * HomeScreenLambdas.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenFolder: (String) -> Unit,
    onOpenFile: (FileEntry) -> Unit,
    onOpenCategory: (FileCategory) -> Unit,
    onOpenTool: (Tool) -> Unit,
    onOpenRecents: () -> Unit,
    onRequestStorageAccess: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val container = LocalAppContainer.current
    // The initializer runs only when the ViewModelStore has no HomeViewModel yet, so the
    // repositories are bound once at first creation and reused across recompositions.
    val vm: HomeViewModel = viewModel {
        HomeViewModel(container.storage, container.fileOperations, container.favorites, container.pinnedRepository)
    }
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and resumes
    // when it comes back.
    val state by vm.uiStateFlow.collectAsStateWithLifecycle()
    // currentSettings is the initial value, so the first frame already has sections to lay out
    // before the flow emits.
    val settings by container.settings.settingsFlow.collectAsStateWithLifecycle(container.settings.currentSettings)
    // This scope and the snackbar host are handed to each favourite's menu, so its actions can run
    // suspend work and report back on this screen.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Access may be granted in the system settings while the app is in the background.
    LifecycleResumeEffect(vm) {
        // Runs on every resume, including the first one after composition.
        vm.syncStorageAccess()
        // Nothing needs undoing on pause, but the effect block must end with onPauseOrDispose.
        onPauseOrDispose { }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = HomeComposables.titleTextLambda,
                    actions = {
                        IconButton(onClick = onOpenSettings) { Icon(AppIcons.settings, stringResource(R.string.action_settings)) }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = vm::pullRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The bottom padding adds floatingNavClearance so the last item can scroll clear of
            // the floating navigation.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = NotebookSpacing.medium,
                    top = innerPadding.calculateTopPadding() + NotebookSpacing.small,
                    end = NotebookSpacing.medium,
                    bottom = innerPadding.calculateBottomPadding() + floatingNavClearance,
                ),
                verticalArrangement = Arrangement.spacedBy(NotebookSpacing.medium),
            ) {
                // The banner sits above every section, whatever order the settings give them.
                if (!state.hasStorageAccess) {
                    item(key = "permission") { PermissionBanner(onClick = onRequestStorageAccess) }
                }
                // The placeholder appears only while nothing can be shown yet: loading with
                // volumes already present shows the volumes instead.
                if (state.isLoading && state.volumes.isEmpty() && state.recents.isEmpty()) {
                    item(key = "loading", content = HomeScreenLambdas.scaffoldContentLambda)
                }
                // Sections with nothing to show add no items at all, title included; RECENTS is
                // the exception and always adds its title.
                for (section in settings.homeSections) {
                    when (section) {
                        // One card per volume, keyed by its id; tapping opens the volume's root
                        // path.
                        HomeSection.STORAGE -> items(state.volumes, key = { "volume:" + it.id }) { volume ->
                            StorageCard(volume = volume, onClick = { onOpenFolder(volume.path) })
                        }

                        HomeSection.CATEGORIES -> if (settings.homeCategories.isNotEmpty()) {
                            item(key = "categories") {
                                // Labels are resolved with stringResource inside the item, so they
                                // follow the current locale; counts come from the view model
                                // state.
                                CategoriesCarousel(
                                    categories = settings.homeCategories.map { CategoryItem(it, stringResource(categoryLabel(it))) },
                                    categoryCounts = state.categoryCounts,
                                    onCategory = { onOpenCategory(it.category) },
                                )
                            }
                        }

                        HomeSection.QUICK_ACCESS -> if (settings.homeShortcuts.isNotEmpty()) {
                            item(key = "shortcuts-title") { homeSectionTitle("Quick access") }
                            // Shortcuts are keyed by enum name, so each shortcut can appear once.
                            items(settings.homeShortcuts, key = { "shortcut:" + it.name }) { shortcut ->
                                val folder = shortcutFolder(shortcut)
                                HomeListTile(
                                    icon = shortcutIcon(shortcut),
                                    label = shortcutLabel(shortcut),
                                    description = folder.absolutePath,
                                    onClick = { onOpenFolder(folder.absolutePath) },
                                )
                            }
                        }

                        // The UTILITIES section renders the pinned folders, each opened by its
                        // path.
                        HomeSection.UTILITIES -> if (state.pinnedFolders.isNotEmpty()) {
                            item(key = "pins-title") { homeSectionTitle("Pinned folders") }
                            items(state.pinnedFolders, key = { "pin:" + it.path }) { folder ->
                                HomeListTile(
                                    icon = Icons.Filled.PushPin,
                                    label = folder.name,
                                    description = folder.path,
                                    onClick = { onOpenFolder(folder.path) },
                                )
                            }
                        }

                        HomeSection.BOOKMARKS -> if (state.favorites.isNotEmpty()) {
                            item(key = "favorites-title") { homeSectionTitle("Favorites") }
                            items(state.favorites, key = { "favorite:" + it.path }) { entry ->
                                // The row opens the entry; a long press or its more button opens the menu.
                                val showMenu = remember { mutableStateOf(false) }
                                Box {
                                    // The remembered object is invoked at once with (); keying it
                                    // on entry and showMenu reuses the same instance until one of
                                    // them changes.
                                    remember(entry, showMenu) { BookmarkItemContent(entry, onOpenFolder, onOpenFile, showMenu) }()
                                    // The menu is anchored to the row by the enclosing Box, and it
                                    // shows while showMenu is true.
                                    DropdownMenu(
                                        expanded = showMenu.value,
                                        onDismissRequest = remember(showMenu) { HideMenuAction(showMenu) },
                                        content = BookmarksSectionContent(
                                            entry, onOpenFolder, onOpenFile, scope, container,
                                            "Start folder set", showMenu, snackbarHostState,
                                        ),
                                    )
                                }
                            }
                        }

                        HomeSection.RECENTS -> {
                            item(key = "recents-title") {
                                androidx.compose.foundation.layout.Row(
                                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                                ) {
                                    homeSectionTitle("Recent", Modifier.weight(1f))
                                    TextButton(onClick = onOpenRecents) { androidx.compose.material3.Text("See all") }
                                }
                            }
                            // The empty card appears only once loading has finished; while loading
                            // with no recents, the carousel is shown with an empty list instead.
                            if (state.recents.isEmpty() && !state.isLoading) {
                                item(key = "recents-empty", content = HomeScreenLambdas.cardLambda)
                            } else {
                                item(key = "recents") { RecentsCarousel(items = state.recents, onRecent = onOpenFile) }
                            }
                        }

                        HomeSection.TOOLS -> if (settings.homeToolsCard) {
                            item(key = "tools") {
                                // The stored tool names are matched against Tool.entries, keeping
                                // the settings' order and dropping names that match no entry; for
                                // example, ["A", "X"] with no X tool gives just [A].
                                val tools = settings.homeToolsCardTools.mapNotNull { name ->
                                    Tool.entries.firstOrNull { it.name == name }
                                }
                                HomeToolsCard(tools = tools, onTool = onOpenTool)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each shortcut maps to a public storage folder; CAMERA is the Camera folder inside DCIM, and
 * SCREENSHOTS is the Screenshots folder inside Pictures.
 */
private fun shortcutFolder(shortcut: HomeShortcut): File = when (shortcut) {
    HomeShortcut.DOWNLOADS -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    HomeShortcut.CAMERA -> File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
    HomeShortcut.SCREENSHOTS -> File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots")
    HomeShortcut.DOCUMENTS -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
}

/**
 * The labels are fixed English strings, unlike the category labels, which come from resources.
 */
private fun shortcutLabel(shortcut: HomeShortcut): String = when (shortcut) {
    HomeShortcut.DOWNLOADS -> "Downloads"
    HomeShortcut.CAMERA -> "Camera"
    HomeShortcut.SCREENSHOTS -> "Screenshots"
    HomeShortcut.DOCUMENTS -> "Documents"
}

/**
 * Each shortcut's icon comes from Icons.Filled, matched one to one with the labels above.
 */
private fun shortcutIcon(shortcut: HomeShortcut): ImageVector = when (shortcut) {
    HomeShortcut.DOWNLOADS -> Icons.Filled.Download
    HomeShortcut.CAMERA -> Icons.Filled.CameraAlt
    HomeShortcut.SCREENSHOTS -> Icons.Filled.Screenshot
    HomeShortcut.DOCUMENTS -> Icons.Filled.Description
}
