/*
 * Builds the app's Compose root. FyloRoot gets the app container from the application, collects
 * stored settings and premium state, applies the theme, and publishes per-user data through
 * composition locals. It then shows a blank background, onboarding, or the lock-gated shell.
 * FyloAppShell hosts navigation, the bottom bar with its mini audio player, and the task and
 * performance overlays, and it hands the four pending MutableStates from the caller to the nav
 * host, clearing each one once consumed. Smaller gates handle the notification permission, vault
 * progress, a timed rating prompt and the window background, and navigateToDestination turns
 * bottom-bar taps into navigation calls.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.Window
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.elmedor.fylofilemanager.FyloApplication
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun FyloRoot(
    pendingRename: MutableState<String?>,
    pendingSearch: MutableState<String?>,
    pendingTarget: MutableState<String?>,
    pendingFilter: MutableState<String?>,
) {
    val context = LocalContext.current
    // Keyed on context, so the lookup reruns only if the context changes. The cast requires the
    // application class to be FyloApplication, or it throws ClassCastException.
    val container = remember(context) {
        (context.applicationContext as FyloApplication).appContainer
    }
    val scope = rememberCoroutineScope()
    CompositionLocalProvider(LocalAppContainer provides container) {
        // The initial value is null so that "not loaded yet" can be told apart from loaded
        // settings, which the blank-screen branch below depends on.
        val storedSettings by container.settingsRepository.settings.collectAsStateWithLifecycle(initialValue = null)
        val isPremium by container.purchases.isPremium.collectAsStateWithLifecycle()
        // The settings are copied into a local val because a delegated property cannot be
        // smart-cast, and the branches below need the non-null type.
        val savedSettings = storedSettings
        // Until the stored settings arrive, the theme is built from the defaults.
        val settings = savedSettings ?: FyloSettings()
        // Non-premium users always get yellow folders and the original icon pack, whatever they
        // have stored.
        val folderIconStyle = if (isPremium) settings.folderIconStyle else FolderIconStyle.YELLOW
        val iconPack = if (isPremium) settings.iconPack else IconPack.ORIGINAL
        FyloTheme(
            settings.themeMode,
            settings.dynamicColor,
            settings.accentPalette,
            settings.monochrome,
            settings.motionMode,
            settings.springEnergy,
            settings.density,
        ) {
            val favoritePaths by container.favorites.paths.collectAsStateWithLifecycle()
            val folderStyles by container.folderStyles.appearances.collectAsStateWithLifecycle(initialValue = emptyMap())
            val layoutState by container.layoutSettings.state.collectAsStateWithLifecycle()
            val lockedPaths by container.lockRepository.lockedPaths.collectAsStateWithLifecycle()
            val tagState by container.tagRepository.state.collectAsStateWithLifecycle()
            CompositionLocalProvider(
                LocalFolderIconStyle provides folderIconStyle,
                LocalFolderAccentEnabled provides (isPremium && settings.folderIconStyle == FolderIconStyle.DEFAULT),
                LocalViewPreferences provides settings.defaultView,
                LocalFavoritePaths provides favoritePaths,
                LocalFolderStyles provides (if (isPremium) folderStyles else emptyMap()),
                LocalLayout provides layoutState.layout,
                LocalSortOrder provides sortOrderOf(settings),
                LocalIconPack provides iconPack,
                LocalThumbnailLoader provides container.thumbnailLoader,
                LocalLockedPaths provides lockedPaths,
                LocalTagsByPath provides tagState.tagsByPath,
            ) {
                SyncWindowBackground()
                // Secure recents applies only to premium users, even when the setting is on.
                SecureContent(isPremium && settings.secureRecents) {
                    // While the settings are loading, a plain background is shown so that
                    // onboarding does not flash before the stored flag is known.
                    if (savedSettings == null) {
                        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
                    } else if (!savedSettings.onboardingComplete) {
                        OnboardingScreen(
                            { FileUris.requestAllFilesAccess(context) },
                            {
                                scope.launch {
                                    // The screen leaves onboarding only when the settings flow
                                    // emits the updated flag, not at the moment of the tap.
                                    container.settingsRepository.setOnboardingComplete(true)
                                }
                            },
                        )
                    } else {
                        AppLockGate {
                            FyloAppShell(savedSettings, pendingRename, pendingSearch, pendingTarget, pendingFilter)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun FyloAppShell(
    settings: FyloSettings,
    pendingRename: MutableState<String?>,
    pendingSearch: MutableState<String?>,
    pendingTarget: MutableState<String?>,
    pendingFilter: MutableState<String?>,
) {
    val container = LocalAppContainer.current
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // When the current route does not map to a destination, the value is null, and a null
    // destination hides the nav bar below.
    val destination = routeFromString(currentRoute)
    // Without a key, the home path is read once for the life of this shell composition.
    val homePath = remember { container.storage.homePath }
    val taskPanel by container.taskPanel.state.collectAsStateWithLifecycle()
    val fileOperations by container.transferManager.transfers.collectAsStateWithLifecycle()
    val navBarHidden by container.navigationEvents.navBarHidden.collectAsStateWithLifecycle()
    val audioState by container.audioPlayer.state.collectAsStateWithLifecycle()
    val isAudioViewer = currentRoute == "viewer_audio/{path}"
    // Leaving the audio viewer stops playback unless it runs in mini mode.
    LaunchedEffect(isAudioViewer) {
        val player = container.audioPlayer
        val state = player.state.value
        if (!isAudioViewer && state.hasQueue() && !state.minimised) {
            player.stop()
        }
    }
    // The mini player reports this height through onHeightChanged, and it is exposed through
    // LocalBottomBarHeight so that screens can leave room for the bar.
    var bottomBarHeight by remember { mutableStateOf(0.dp) }
    // The key is the visibility boolean, so the reset runs only when visibility flips. This is
    // needed because onHeightChanged ignores updates while the bar is hidden.
    LaunchedEffect(destination != null && !navBarHidden) {
        if (destination == null || navBarHidden) {
            bottomBarHeight = 0.dp
        }
    }
    val showNavBar = destination != null && !navBarHidden
    AppShellSurface {
        CompositionLocalProvider(LocalBottomBarHeight provides bottomBarHeight) {
            Box(Modifier.fillMaxSize()) {
                // Each pending value is passed together with a lambda that nulls it, so the nav
                // host acts on a request once and then clears it.
                FyloNavHost(
                    navController,
                    settings,
                    Modifier.fillMaxSize(),
                    pendingRename.value,
                    { pendingRename.value = null },
                    pendingSearch.value,
                    { pendingSearch.value = null },
                    pendingTarget.value,
                    { pendingTarget.value = null },
                    pendingFilter.value,
                    { pendingFilter.value = null },
                )
                NotificationPermissionGate()
                VaultProgressGate()
                RateAppGate()
                // The mini player is defined once and placed either inside the nav bar or on its
                // own above the system navigation bar.
                val miniPlayer: @Composable () -> Unit = {
                    MiniPlayer(
                        audioState,
                        audioState.hasQueue() && audioState.minimised && !navBarHidden && !isAudioViewer,
                        {
                            val path = audioState.currentPath()
                            if (path != null) {
                                // Expansion and navigation happen only when the queue has a
                                // current path; otherwise the tap does nothing.
                                container.audioPlayer.expand()
                                navController.navigate(RouteNameResolver.audioViewer(path))
                            }
                        },
                        { container.audioPlayer.togglePlayPause() },
                        { container.audioPlayer.skipToNext() },
                        { container.audioPlayer.stop() },
                        onHeightChanged = { height: Dp ->
                            if (showNavBar) {
                                // The height is recorded only while the nav bar shows. When the
                                // player floats alone, the effect above keeps the height at 0.dp.
                                bottomBarHeight = height
                            }
                        },
                    )
                }
                if (showNavBar) {
                    // One entry is built per Route value, identified by its enum name and marked
                    // selected when it equals the current destination.
                    val items = Route.entries.map { route ->
                        NavPillEntry(
                            route.name,
                            stringResource(route.labelRes),
                            route.icon,
                            route == destination,
                            {
                                // Tapping search again while on the search screen only signals a reselect.
                                if (route == Route.SEARCH && destination == Route.SEARCH) {
                                    // The destination can be SEARCH while the exact route differs
                                    // from "search". In that case the tap navigates back to the
                                    // search screen instead of bumping the reselect counter that
                                    // observers watch.
                                    if (navController.currentDestination?.route == "search") {
                                        val reselectCount = container.navigationEvents.searchReselect
                                        reselectCount.value = reselectCount.value + 1
                                    } else {
                                        navigateToDestination(navController, route, homePath)
                                    }
                                } else {
                                    navigateToDestination(navController, route, homePath)
                                }
                            },
                        )
                    }
                    Box(Modifier.align(Alignment.BottomCenter)) {
                        if (settings.floatingNavBar) {
                            FloatingNavBar(items, content = miniPlayer)
                        } else {
                            DockedNavBar(items, content = miniPlayer)
                        }
                    }
                } else {
                    Box(
                        Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                            .padding(bottom = Dimens.miniPlayerBottomPadding),
                    ) {
                        miniPlayer()
                    }
                }
                // The indicator counts only unfinished operations and appears only while the task
                // panel is visible.
                if (taskPanel.isVisible) {
                    TaskIndicator(
                        fileOperations.count { !it.isFinished },
                        Modifier.align(Alignment.TopEnd),
                    )
                }
                // The performance overlay is always composed and gets the same unfinished count as
                // the task indicator.
                PerformanceOverlayGate(fileOperations.count { !it.isFinished }, Modifier.align(Alignment.TopStart))
            }
        }
    }
}

@Composable
fun RateAppGate() {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showPrompt by remember { mutableStateOf(false) }
    // The effect runs once per entry into composition, and leaving during the delay cancels it.
    // For example, a prompt due in 2 minutes gives remaining = 120000, so it waits and then shows;
    // one due in 10 minutes is skipped this time.
    LaunchedEffect(Unit) {
        if (container.ratePrompt.isDone()) {
            return@LaunchedEffect
        }
        // The value is zero or negative once the due time has passed, and then the prompt shows at
        // once.
        val remaining = container.ratePrompt.nextPromptAt() - System.currentTimeMillis()
        if (remaining <= 0L) {
            showPrompt = true
        } else if (remaining <= 360000L) {
            // Only prompts due within the next six minutes are awaited.
            delay(remaining)
            showPrompt = true
        }
    }
    if (showPrompt) {
        // The first callback marks the prompt done and opens the listing. The second and third
        // both snooze. Every callback hides the dialog before the persisting call is launched.
        RateAppDialog(
            {
                showPrompt = false
                scope.launch {
                    container.ratePrompt.markDone()
                }
                openStoreListing(context)
            },
            {
                showPrompt = false
                scope.launch {
                    container.ratePrompt.snooze()
                }
            },
            {
                showPrompt = false
                scope.launch {
                    container.ratePrompt.snooze()
                }
            },
        )
    }
}

/**
 * The market URI is tried first. Any Throwable, such as the case where no app handles that scheme,
 * falls back to the web URL.
 */
fun openStoreListing(context: Context) {
    val packageName = context.packageName
    val market = "market://details?id=$packageName"
    try {
        context.startActivity(
            Intent("android.intent.action.VIEW", Uri.parse(market)),
        )
    } catch (marketError: Throwable) {
        try {
            val web = "https://play.google.com/store/apps/details?id=$packageName"
            context.startActivity(
                Intent("android.intent.action.VIEW", Uri.parse(web)),
            )
        } catch (webError: Throwable) {
            // No app can open the store listing.
        }
    }
}

@Composable
fun NotificationPermissionGate() {
    // The notification permission only exists from API 33 on.
    if (Build.VERSION.SDK_INT < 33) {
        return
    }
    val context = LocalContext.current
    // The result callback is empty, so a denial is simply left as is.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) {
        // Zero is PERMISSION_GRANTED, so the request is made only when the permission is not yet
        // held. This check repeats each time the gate enters composition.
        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != 0) {
            launcher.launch("android.permission.POST_NOTIFICATIONS")
        }
    }
}

@Composable
fun VaultProgressGate() {
    val progress by LocalAppContainer.current.vault.progress.collectAsStateWithLifecycle()
    // The collected progress is passed through unchanged, and the overlay is composed on every
    // recomposition of the gate.
    VaultProgressOverlay(progress)
}

@Composable
fun SyncWindowBackground() {
    val backgroundColor = MaterialTheme.colorScheme.background
    val context = LocalContext.current
    // Keyed on the color, so a theme change repaints the window background. A context that is not
    // an Activity leaves the window untouched.
    LaunchedEffect(backgroundColor) {
        val activity = context as? Activity
        val window: Window? = activity?.window
        window?.setBackgroundDrawable(ColorDrawable(backgroundColor.toArgb()))
    }
}

fun navigateToDestination(navController: NavHostController, dest: Route, homePath: String) {
    if (dest == Route.HOME) {
        // The first step pops back to an existing "home" entry, keeping that entry. Only if none
        // is on the stack does it navigate to home, clearing everything up to and including the
        // start destination.
        if (!navController.popBackStack("home", false)) {
            navController.navigate("home") {
                popUpTo(navController.graph.findStartDestination().id) {
                    inclusive = true
                }
                launchSingleTop = true
            }
        }
        return
    }
    val routeName = when (dest) {
        Route.HOME -> "home"
        // The browse route is built from the storage home path passed in by the caller.
        Route.BROWSE -> RouteNameResolver.browse(homePath)
        Route.SEARCH -> "search"
        Route.TOOLS -> "tools"
    }
    // Popping to the start destination with saveState, then navigating with restoreState, lets
    // each tab keep and restore its own back stack. launchSingleTop avoids stacking a second copy
    // of a tab that is already on top.
    navController.navigate(routeName) {
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}
