/*
 * The app's navigation graph: the four tab roots (home, browse, search, tools) and a route for
 * each screen. A tool's route is its name in lower case (Tool.PDF_TOOLS -> "pdf_tools"), as the
 * routes the screens navigate to by string expect.
 */
package unnamed

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

/** The route of a Tools tile. */
fun toolRoute(tool: Tool): String = tool.name.lowercase()

/**
 * Reads the "path" route argument. A missing bundle or a missing key gives an empty string instead
 * of null, so every viewer below gets a String, and "" is its sign that no path came with the
 * route.
 */
private fun NavBackStackEntry.pathArgument(): String = arguments?.getString("path").orEmpty()

/** Navigates to [route] if the graph has it; a route of a screen not in the graph is ignored. */
fun NavHostController.navigateIfKnown(route: String) {
    // NavController.navigate throws IllegalArgumentException when no destination matches the
    // route. runCatching drops that exception, and any other exception navigate throws, so an
    // unknown route leaves the back stack as it was and the caller gets no signal.
    runCatching { navigate(route) }
}

/**
 * Builds the app's graph with "home" as the start. The pending target is navigated to here. The
 * pending search query and its consume callback go to the search screen. Every screen gets its
 * actions as lambdas over navController. Most of them go through navigateIfKnown, so a wrong route
 * string can't crash a click.
 */
@Composable
fun FyloNavHost(
    navController: NavHostController,
    settings: FyloSettings,
    modifier: Modifier,
    pendingRename: String?,
    onRenameConsumed: () -> Unit,
    pendingSearch: String?,
    onSearchConsumed: () -> Unit,
    pendingTarget: String?,
    onTargetConsumed: () -> Unit,
    pendingFilter: String?,
    onFilterConsumed: () -> Unit,
) {
    // The app container comes from a composition local. Its storage supplies the home path and
    // file lookups, and its billing supplies the isPro flow that several destinations collect.
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // remember has no keys, so homePath is read once while this host stays composed. The browse
    // default and both storage-picker fallbacks use that first value.
    val homePath = remember { container.storage.homePath }
    // An intent's target (a folder to open, a shortcut) is navigated to once, then cleared.
    LaunchedEffect(pendingTarget) {
        // The effect is keyed on the value, so onTargetConsumed setting it to null starts the
        // effect once more. This null check turns that run into a no-op.
        val target = pendingTarget ?: return@LaunchedEffect
        // A target with no matching route is still consumed on the next line, so an unknown
        // shortcut is dropped rather than retried.
        navController.navigateIfKnown(target)
        onTargetConsumed()
    }
    // Shared back action: it pops the current entry and ignores the Boolean that popBackStack
    // returns.
    val back: () -> Unit = { navController.popBackStack() }
    // Shared file-open action. It hands the context, the controller and the settings to
    // NavHostRoutes.openFile, which picks what to do with the entry.
    val openFile: (FileEntry) -> Unit = { NavHostRoutes.openFile(context, navController, settings, it) }
    // The Text editor tool opens the text file picked in the editor; a cancelled pick stays where it was.
    val pickText = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { filePathOf(context, it) }?.let { navController.navigateIfKnown(Routes.editor(it)) }
    }
    // Shared by the home and tools screens. The text editor goes through the system document
    // picker, limited to text, JSON and XML MIME types. Every other tool navigates to its
    // lower-case route, e.g. Tool.JUNK_FINDER -> "junk_finder".
    val openTool: (Tool) -> Unit = {
        if (it == Tool.TEXT_EDITOR) pickText.launch(arrayOf("text/*", "application/json", "application/xml")) else navController.navigateIfKnown(toolRoute(it))
    }
    // Each composable below registers one route pattern. Navigation succeeds only for strings that
    // match one of them, which is the check navigateIfKnown relies on.
    NavHost(navController, startDestination = "home", modifier = modifier) {
        // Categories navigate with the enum constant's name, e.g. "category/IMAGES". The category
        // route turns that name back with FileCategory.valueOf, so the two must agree.
        composable("home") {
            HomeScreen(
                onOpenFolder = { navController.navigateIfKnown(RouteNameResolver.browse(it)) },
                onOpenFile = { NavHostRoutes.openFile(context, navController, settings, it) },
                onOpenCategory = { navController.navigateIfKnown("category/${it.name}") },
                onOpenTool = openTool,
                onOpenRecents = { navController.navigateIfKnown("recents") },
                onRequestStorageAccess = { FileUris.requestAllFilesAccess(context) },
                onOpenSettings = { navController.navigateIfKnown("settings") },
            )
        }
        // The path argument defaults to homePath when the route carries none. The elvis below also
        // covers a null value in the bundle, so BrowserScreen always gets a path.
        composable(
            RouteNameResolver.BROWSE_ROUTE,
            arguments = listOf(navArgument("path") { type = NavType.StringType; defaultValue = homePath }),
        ) { entry ->
            val path = entry.arguments?.getString("path") ?: homePath
            // onOpenDualPane encodes the current path as one query value, e.g.
            // "/storage/emulated/0" becomes "%2Fstorage%2Femulated%2F0". Slashes or '&' in a
            // folder name then can't break the route.
            BrowserScreen(
                path = path,
                onNavigate = { navController.navigateIfKnown(RouteNameResolver.browse(it)) },
                onOpenFile = openFile,
                onBack = back,
                onNavigateRoute = { navController.navigateIfKnown(it) },
                onOpenDualPane = { navController.navigateIfKnown("dual_pane?path=" + android.net.Uri.encode(path)) },
            )
        }
        // The path query is nullable, so startPath is null when the route omits it, and
        // DualPaneScreen receives that null as is.
        composable("dual_pane?path={path}", arguments = listOf(navArgument("path") { type = NavType.StringType; nullable = true })) {
            DualPaneScreen(
                startPath = it.arguments?.getString("path"),
                onBack = back,
                onOpenFile = openFile,
                onNavigateRoute = { route -> navController.navigateIfKnown(route) },
            )
        }
        // Switch storage volume or pick a folder (the browser's path dialog opens it).
        composable("storage_picker") {
            // Takes the path of the entry just below the picker, the browser that opened it. It
            // falls back to homePath when there is no such entry or it has no path argument.
            val fromPath = navController.previousBackStackEntry?.arguments?.getString("path") ?: homePath
            StorageSwitchSheet(
                fromPath,
                {
                    // The picker is popped before navigating, so back from the new browser returns
                    // to the browser beneath, not to the sheet.
                    navController.popBackStack()
                    navController.navigateIfKnown(RouteNameResolver.browse(it))
                },
                {
                    // The second callback does the same pop-then-browse, but always to the home
                    // path captured above.
                    navController.popBackStack()
                    navController.navigateIfKnown(RouteNameResolver.browse(homePath))
                },
                back,
            )
        }
        // Unlike pendingTarget, the search query is consumed by SearchScreen itself through
        // onPendingQueryConsumed, not by an effect here.
        composable("search") {
            SearchScreen(
                pendingQuery = pendingSearch,
                onPendingQueryConsumed = onSearchConsumed,
                onOpenFile = openFile,
                onOpenFolder = { navController.navigateIfKnown(RouteNameResolver.browse(it)) },
            )
        }
        // Recents: onShare takes a ready-made route string from the screen and passes it to
        // navigateIfKnown.
        composable("recents") {
            RecentsScreen(
                onAction = openFile,
                onBack = back,
                onOpen = { navController.navigateIfKnown(RouteNameResolver.browse(it)) },
                onShare = { navController.navigateIfKnown(it) },
            )
        }
        // valueOf throws for any name that isn't a FileCategory constant. That includes the empty
        // string orEmpty gives when the argument is missing, so only routes built from an enum
        // name are expected here.
        composable("category/{name}") { entry ->
            CategoryFilesScreen(FileCategory.valueOf(entry.arguments?.getString("name").orEmpty()), onBack = back, onOpenFile = openFile)
        }
        // Tool destinations use toolRoute for their pattern, so they match what openTool navigates
        // to, e.g. Tool.ANALYZER -> "analyzer".
        composable(toolRoute(Tool.ANALYZER)) { AnalyzerScreen(onBack = back, onOpenFile = openFile) }
        composable(toolRoute(Tool.DUPLICATES)) { DuplicatesScreen(onBack = back, onOpenFile = openFile) }
        composable(toolRoute(Tool.MEMORY_CLEANER)) { MemoryCleanerScreen(onBack = back) }
        composable(
            toolRoute(Tool.APK_INSPECTOR) + "?path={path}",
            arguments = listOf(navArgument("path") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { entry ->
            ApkInspectorScreen(onBack = back, initialUri = entry.arguments?.getString("path")?.let { android.net.Uri.fromFile(java.io.File(it)) })
        }
        composable(toolRoute(Tool.APK_EXTRACTOR)) { ApkExtractorScreen(onBack = back) }
        composable(toolRoute(Tool.QR_SCANNER)) { QrScannerScreen(onBack = back) }
        composable(toolRoute(Tool.TAGS)) { TagsScreen(onBack = back, onOpenFile = openFile) }
        // isPro is collected with lifecycle awareness and read as .value inside the destination,
        // so a purchase recomposes the tools screen while it is shown.
        composable("tools") {
            ToolsScreen(
                onToolClick = openTool,
                onPluginsClick = { navController.navigateIfKnown("plugins") },
                onPluginClick = { navController.navigateIfKnown("plugin_detail/${it.name}") },
                onAiLabClick = { navController.navigateIfKnown("ai_lab") },
                isPro = container.billing.isPro.collectAsStateWithLifecycle().value,
            )
        }
        // Each settings sub-page is its own route, and back from it returns here.
        composable("settings") {
            SettingsScreen(
                onBack = back,
                onOpenIconPacks = { navController.navigateIfKnown("icon_packs") },
                onOpenHomeTools = { navController.navigateIfKnown("home_tools") },
                onOpenAppLock = { navController.navigateIfKnown("app_lock") },
                onOpenAbout = { navController.navigateIfKnown("about") },
                onOpenHelp = { navController.navigateIfKnown("help") },
                onOpenDeveloperTools = { navController.navigateIfKnown("developer_tools") },
            )
        }
        composable("about") { AboutScreen(onBack = back) }
        composable("help") { HelpScreen(onBack = back) }
        composable("developer_tools") { DeveloperToolsScreen(onBack = back) }
        // Null ids become empty query values, e.g. a new rule from template "t1" gives
        // "rule_editor?ruleId=&templateId=t1".
        composable(toolRoute(Tool.AUTOMATION)) {
            AutomationScreen(
                onBack = back,
                onEditRule = { ruleId, templateId ->
                    navController.navigateIfKnown("rule_editor?ruleId=${ruleId.orEmpty()}&templateId=${templateId.orEmpty()}")
                },
                onOpenPro = { navController.navigateIfKnown("pro") },
            )
        }
        // takeIf turns the empty values back into null, so the example above reaches the editor as
        // ruleId null and templateId "t1".
        composable("rule_editor?ruleId={ruleId}&templateId={templateId}") { entry ->
            RuleEditorScreen(
                ruleId = entry.arguments?.getString("ruleId")?.takeIf { it.isNotEmpty() },
                templateId = entry.arguments?.getString("templateId")?.takeIf { it.isNotEmpty() },
                onBack = back,
            )
        }
        // A locked icon pack sends the user to the "pro" route instead of applying it.
        composable("icon_packs") { IconPackPickerScreen(onBack = back, onLockedPackClick = { navController.navigateIfKnown("pro") }) }
        composable("home_tools") { HomeToolsPickerScreen(onDismiss = back) }
        composable("app_lock") { AppLockSetupScreen(onBack = back) }
        // A tapped tab opens its folder through the same browse route as the home screen.
        composable("tabs") {
            TabSwitcherScreen(onTabClick = { navController.navigateIfKnown(RouteNameResolver.browse(it)) }, onBack = back)
        }
        // Tools tiles (route = the Tool's name in lower case)
        composable(toolRoute(Tool.PDF_TOOLS)) {
            // The hub's pick is routed by its constant name. The tool route reads it back with
            // MergeMode.valueOf, so only MergeMode names are valid there.
            PdfToolsHubScreen(onToolClick = { navController.navigateIfKnown("pdf_tools/${it.name}") }, onBack = back)
        }
        // valueOf throws for an unknown or empty name, as with the other "/{tool}" routes below.
        composable("pdf_tools/{tool}") { entry ->
            PdfToolScreen(MergeMode.valueOf(entry.arguments?.getString("tool").orEmpty()), onBack = back)
        }
        // Tools with no argument each map a toolRoute directly to a screen that only needs onBack.
        composable(toolRoute(Tool.PDF_COMPRESSOR)) { PdfCompressorScreen(onBack = back) }
        composable(toolRoute(Tool.PDF_TO_EPUB)) { PdfToEpubScreen(onBack = back) }
        composable(toolRoute(Tool.JUNK_FINDER)) { JunkFinderScreen(onBack = back) }
        composable(toolRoute(Tool.USB_STORAGE)) {
            UsbStorageScreen(onOpenVolume = { navController.navigateIfKnown(RouteNameResolver.browse(it)) }, onBack = back)
        }
        composable(toolRoute(Tool.FILE_COMPARE)) { FileCompareScreen(onBack = back) }
        composable(toolRoute(Tool.FOLDER_SYNC)) { FolderSyncScreen(onBack = back) }
        // Same optional-path pattern as the APK inspector: a given path becomes a file Uri, and no
        // path gives null.
        composable(
            toolRoute(Tool.ENCRYPTOR) + "?path={path}",
            arguments = listOf(navArgument("path") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { entry ->
            EncryptorScreen(onBack = back, initialUri = entry.arguments?.getString("path")?.let { android.net.Uri.fromFile(java.io.File(it)) })
        }
        composable(toolRoute(Tool.SHREDDER)) { ShredderScreen(onBack = back) }
        // Vault items open through the same NavHostRoutes.openFile as browser files. onUpgrade
        // leads to the "pro" route.
        composable(toolRoute(Tool.VAULT)) {
            VaultScreen(
                onOpenItem = { NavHostRoutes.openFile(context, navController, settings, it) },
                onBack = back,
                onUpgrade = { navController.navigateIfKnown("pro") },
            )
        }
        composable(toolRoute(Tool.ADVANCED_VAULT)) {
            AdvancedVaultScreen(onOpenItem = { NavHostRoutes.openFile(context, navController, settings, it) }, onBack = back)
        }
        composable(toolRoute(Tool.CARD_CHECK)) { CardCheckScreen(onBack = back) }
        // Unlike the encryptor, photo privacy and checksum receive the path string as is, not a
        // Uri.
        composable(
            toolRoute(Tool.PHOTO_PRIVACY) + "?path={path}",
            arguments = listOf(navArgument("path") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { entry -> PhotoPrivacyScreen(onBack = back, initialPath = entry.arguments?.getString("path")) }
        composable(
            toolRoute(Tool.CHECKSUM) + "?path={path}",
            arguments = listOf(navArgument("path") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { entry -> ChecksumScreen(onBack = back, initialPath = entry.arguments?.getString("path")) }
        // This route is a fixed string, not built with toolRoute.
        composable("risk_scanner") { LocalRiskScannerScreen(onBack = back) }
        // The optional path is passed to the inspector as its demoUri string, and null when
        // absent.
        composable(
            "metadata_inspector?path={path}",
            arguments = listOf(navArgument("path") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { entry -> MetadataInspectorScreen(onBack = back, demoUri = entry.arguments?.getString("path")) }
        // isPro is collected inside each audio destination, so both the hub and the tool screen
        // get the current access flag.
        composable(toolRoute(Tool.AUDIO_TOOLS)) {
            val isPro by container.billing.isPro.collectAsStateWithLifecycle()
            AudioToolsHubScreen(onToolSelected = { navController.navigateIfKnown("audio_tools/${it.name}") }, onBack = back, hasAccess = isPro)
        }
        // The tool name must be an AudioTool constant for valueOf. Without Pro, onUnlock leads to
        // "pro".
        composable("audio_tools/{tool}") { entry ->
            val isPro by container.billing.isPro.collectAsStateWithLifecycle()
            AudioToolScreen(
                AudioTool.valueOf(entry.arguments?.getString("tool").orEmpty()),
                onBack = back,
                hasAccess = isPro,
                onUnlock = { navController.navigateIfKnown("pro") },
            )
        }
        // Same hub-and-tool pattern as audio, but neither video screen is given an access flag.
        composable(toolRoute(Tool.VIDEO_TOOLS)) {
            VideoToolsHubScreen(onToolSelected = { navController.navigateIfKnown("video_tools/${it.name}") }, onBack = back)
        }
        composable("video_tools/{tool}") { entry ->
            VideoToolScreen(VideoTool.valueOf(entry.arguments?.getString("tool").orEmpty()), onBack = back)
        }
        // Image tools follow the same pattern, with ImageTool.valueOf on the tool route.
        composable(toolRoute(Tool.IMAGE_TOOLS)) {
            ImageToolsHubScreen(onToolSelected = { navController.navigateIfKnown("image_tools/${it.name}") }, onBack = back)
        }
        composable("image_tools/{tool}") { entry ->
            ImageToolScreen(ImageTool.valueOf(entry.arguments?.getString("tool").orEmpty()), onBack = back)
        }
        composable(toolRoute(Tool.IMAGE_CONVERTER)) { ImageConverterScreen(onBack = back) }
        composable(toolRoute(Tool.AUDIO_TO_TEXT)) {
            // The screen's onNav opens "plugin_detail/WHISPER_SMALL", built from the enum name.
            // That destination is wrapped in ProRouteGate.
            audioToTextScreen(onBack = back, onNav = { navController.navigateIfKnown("plugin_detail/${ModelId.WHISPER_SMALL.name}") })
        }
        composable(toolRoute(Tool.VOICE_GENERATOR)) { VoiceGeneratorScreen(onBack = back) }
        composable(toolRoute(Tool.NETWORK)) {
            // The server id is put into the path unencoded, and "remote_server/{id}" reads it back
            // with orEmpty.
            NetworkScreen(onBack = back, onOpenServer = { navController.navigateIfKnown("remote_server/$it") })
        }
        composable("remote_server/{id}") { entry ->
            RemoteServerScreen(serverId = entry.arguments?.getString("id").orEmpty(), onBack = back)
        }
        composable(toolRoute(Tool.MANAGE_ON_PC)) { ManageOnPcScreen(onBack = back) }
        composable(toolRoute(Tool.NEARBY)) { NearbyTransferScreen(onBack = back) }
        // The DLNA browser is reachable both by its tool route and by the fixed "dlna_browser"
        // route. Tool.SHARE_TV opens the server screen instead.
        composable(toolRoute(Tool.DLNA)) { DlnaBrowserScreen(onBack = back) }
        composable(toolRoute(Tool.SHARE_TV)) { DlnaServerScreen(onBack = back) }
        composable("dlna_browser") { DlnaBrowserScreen(onBack = back) }
        composable(toolRoute(Tool.SPEED_TEST)) { SpeedTestScreen(onBack = back) }
        composable(toolRoute(Tool.DEVICE_INFO)) { DeviceInfoScreen(onBack = back) }
        // "Manage servers" reuses the network tool's route, and picking a server goes straight to
        // its remote_server page.
        composable(toolRoute(Tool.CLOUD_CONNECTIONS)) {
            CloudConnectionsScreen(
                onConnectDrive = { navController.navigateIfKnown("google_drive") },
                onOpenDrive = { navController.navigateIfKnown("google_drive_browser") },
                onManageServers = { navController.navigateIfKnown(toolRoute(Tool.NETWORK)) },
                onSelectServer = { navController.navigateIfKnown("remote_server/$it") },
                onBack = back,
            )
        }
        composable("google_drive") {
            GoogleDriveConnectScreen(onBack = back, onOpenDrive = { navController.navigateIfKnown("google_drive_browser") })
        }
        // openPath looks the saved or opened path up in storage. A path storage can't resolve does
        // nothing, while picker results already arrive as FileEntry and go straight to openFile.
        composable("google_drive_browser") {
            val openPath: (String) -> Unit = { path -> container.storage.findEntry(path)?.let(openFile) }
            GoogleDriveBrowserScreen(onBack = back, onOpenFile = openPath, onPickerResult = openFile, onFileSaved = openPath)
        }
        composable("transfers") { TransfersScreen(onBack = back) }
        // AI features and their plugins
        // Pro features: without Pro each route's registrar opens "pro" in its place.
        composable("pdf_chat") { ProRouteGate(PdfChatRouteRegistrar(navController)) { PdfChatScreen(onBack = back) } }
        composable("image_enhancer") { ProRouteGate(ImageEnhancerProSetup(navController)) { ImageEnhancerScreen(onBack = back) } }
        composable("portrait_cutout") { ProRouteGate(PortraitCutoutProSetup(navController)) { PortraitCutoutScreen(onBack = back) } }
        // Object cutout is registered without a ProRouteGate, unlike the two routes above it.
        composable("object_cutout") { ObjectCutoutScreen(onBack = back) }
        composable("plugins") {
            PluginsScreen(
                onBack = back,
                onPluginClick = { navController.navigateIfKnown("plugin_detail/${it.name}") },
                onOpenSettings = { navController.navigateIfKnown("plugin_settings") },
            )
        }
        composable("plugin_settings") { PluginSettingsScreen(onBack = back) }
        // The detail page is wrapped in ProRouteGate with ProRouteRegistrar, like the gated AI
        // routes.
        composable("plugin_detail/{pluginId}") { entry ->
            ProRouteGate(ProRouteRegistrar(navController)) {
                PluginDetailScreen(
                    pluginId = entry.arguments?.getString("pluginId").orEmpty(),
                    onBack = back,
                    onOpenFeature = { navController.navigateIfKnown(it) },
                    onOpenAiLab = { navController.navigateIfKnown("ai_lab") },
                )
            }
        }
        composable("ai_lab") {
            // Here the gate gets a lambda. It calls navigate directly and pops "ai_lab"
            // inclusively, so back from "pro" skips the lab instead of reopening the gate.
            ProRouteGate({ navController.navigate("pro") { popUpTo("ai_lab") { inclusive = true } } }) { LabsScreen(onBack = back) }
        }
        // Viewers of one file (the path is the route argument)
        composable(RouteNameResolver.AUDIO_VIEWER_ROUTE) { entry ->
            AudioPlayerScreen(entry.pathArgument(), onBack = back, keepPlayingOnExit = settings.miniPlayer, exitChoiceSaved = settings.miniPlayerAsked)
        }
        // Viewers take their path from pathArgument, so a route without one reaches them as "".
        composable("viewer_text/{path}") { entry -> TextEditorScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_video/{path}") { entry -> VideoPlayerScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_html/{path}") { entry -> HtmlViewerScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_pdf/{path}") { entry -> PdfViewerScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_epub/{path}") { entry -> EpubReaderScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_notebook/{path}") { entry ->
            val path = entry.pathArgument()
            // If storage has no entry for the path, the lambda returns early and nothing opens
            // externally.
            NotebookViewerScreen(path, onBack = back, onOpenExternal = { FileUris.openWith(context, container.storage.findEntry(path) ?: return@NotebookViewerScreen) })
        }
        // onEdit encodes the image path so it fills the single {path} segment, e.g.
        // "/sdcard/a.png" becomes "%2Fsdcard%2Fa.png". Raw slashes would add segments and match no
        // route.
        composable("viewer_image/{path}") { entry ->
            com.elmedor.fylofilemanager.feature.viewer.ImageViewerScreen(
                entry.pathArgument(),
                onBack = back,
                onEdit = { navController.navigateIfKnown("image_editor/" + android.net.Uri.encode(it)) },
                onNavigate = { navController.navigateIfKnown(it) },
            )
        }
        composable("image_editor/{path}") { entry -> ImageEditorScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_hex/{path}") { entry -> HexViewerScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_font/{path}") { entry -> FontViewerScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_sheet/{path}") { entry -> SpreadsheetViewerScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_sqlite/{path}") { entry -> SqliteViewerScreen(entry.pathArgument(), onBack = back) }
        // The SQLite tile opens the viewer with "", the same value a path route without its
        // argument gives.
        composable(toolRoute(Tool.SQLITE_VIEWER)) { SqliteViewerScreen("", onBack = back) }
        composable("viewer_markdown/{path}") { entry -> MarkdownViewerScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_office/{path}") { entry -> OfficeViewerScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_docx/{path}") { entry ->
            val path = entry.pathArgument()
            // The DOCX editor route is built with the same encoding as the image editor, and the
            // PPTX viewer below does likewise.
            DocxViewerScreen(path, onBack = back, onEdit = { navController.navigateIfKnown("editor_docx/" + android.net.Uri.encode(path)) })
        }
        composable("editor_docx/{path}") { entry -> DocxEditorScreen(entry.pathArgument(), onBack = back) }
        composable("viewer_pptx/{path}") { entry ->
            val path = entry.pathArgument()
            PptxViewerScreen(path, onBack = back, onEdit = { navController.navigateIfKnown("editor_pptx/" + android.net.Uri.encode(path)) })
        }
        composable("editor_pptx/{path}") { entry -> PptxEditorScreen(entry.pathArgument(), onBack = back) }
        // Previewing a binned item uses the same openFile call as the browser.
        composable(toolRoute(Tool.RECYCLE_BIN)) {
            RecycleBinScreen(onBack = back, onPreview = { NavHostRoutes.openFile(context, navController, settings, it) })
        }
        // "pro" and "premium" both show the paywall, and skipping pops back to the caller.
        composable("pro") { ProScreenHost(onSkip = back) }
        composable("premium") { ProScreenHost(onSkip = back) }
    }
}
