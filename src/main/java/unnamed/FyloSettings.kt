package unnamed

/**
 * Every property has a default, so FyloSettings() yields a complete default set, and copy()
 * changes chosen fields while the rest keep their current values. Defaults drawn from
 * FileCategories, LocalModelCatalog and the default...() functions are evaluated
 * on each construction that omits that argument, not once. As a data class, equality compares
 * every property, lists and maps included, so two instances differing in any single setting are
 * unequal.
 */
data class FyloSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val dynamicColor: Boolean = true,
    val accentPalette: AccentPalette = AccentPalette.INDIGO,
    val monochrome: Boolean = false,
    val density: Density = Density.COMFORTABLE,
    val folderIconStyle: FolderIconStyle = FolderIconStyle.YELLOW,
    val iconPack: IconPack = IconPack.ORIGINAL,
    val motionMode: MotionMode = MotionMode.EXPRESSIVE,
    val springEnergy: Int = 50,
    val listStagger: Boolean = true,
    val shapeMorph: Boolean = true,
    val springBounceOverscroll: Boolean = false,
    val viewerRouting: Map<FileCategory, RoutingOptions> = FileCategories.routeByCategory,
    val showExifGps: Boolean = false,
    val textWrap: Boolean = true,
    val videoResume: Boolean = true,
    val hidePdfBarsOnScroll: Boolean = true,
    val miniPlayer: Boolean = false,
    val miniPlayerAsked: Boolean = false,
    val defaultView: DefaultView = DefaultView.LIST,
    val defaultSort: FileSort = FileSort(),
    val defaultGrouping: Grouping = Grouping.NONE,
    val foldersFirst: Boolean = true,
    val showHidden: Boolean = false,
    val showThumbnails: Boolean = true,
    val tabsOnHome: Boolean = false,
    val rememberPerLocation: Boolean = false,
    val confirmDelete: Boolean = true,
    val compactRows: Boolean = false,
    val gridColumns: Int = 0,
    val dualPane: Boolean = false,
    val chatModelId: String = LocalModelCatalog.defaultId,
    val categoriesCarousel: Boolean = true,
    val categoryExpressiveShapes: Boolean = false,
    val simpleStorageRing: Boolean = false,
    val bookmarksMenu: Boolean = false,
    val storageCardShape: ShapeStyle = ShapeStyle.DEFAULT,
    val shortcutIconShape: ShapeStyle = ShapeStyle.DEFAULT,
    val fabShape: ShapeStyle = ShapeStyle.DEFAULT,
    val homeCategories: List<FileCategory> = defaultHomeCategories(),
    val homeSections: List<HomeSection> = defaultHomeSections(),
    val homeShortcuts: List<HomeShortcut> = defaultHomeShortcuts(),
    val homeToolsCard: Boolean = false,
    val homeToolsCardTools: List<String> = defaultHomeToolsCardTools(),
    val homeToolsOrder: HomeToolsOrder = HomeToolsOrder.PICKS,
    val apkInstaller: ApkInstaller = ApkInstaller.FYLO,
    val categoryGrid: Boolean = false,
    val categoryGridColumns: Int = 3,
    val iconScale: Int = 100,
    val floatingNavBar: Boolean = true,
    val extractOpenFolder: Boolean = false,
    val analyzerExcludedFolders: List<String> = emptyList(),
    val recycleEnabled: Boolean = true,
    val recyclePurgeDays: Int = 30,
    val archiveFormatIsZip: Boolean = true,
    val usbNotifications: Boolean = true,
    val haptics: Boolean = true,
    val shizukuEnabled: Boolean = false,
    val shizukuConsentGiven: Boolean = false,
    val vaultBiometric: Boolean = true,
    val secureRecents: Boolean = true,
    val appLock: Boolean = false,
    val onboardingComplete: Boolean = false
)

/** The categories the home screen shows before the user picks their own. */
fun defaultHomeCategories(): List<FileCategory> = listOf(
    FileCategory.IMAGE,
    FileCategory.VIDEO,
    FileCategory.AUDIO,
    FileCategory.DOCUMENT,
    FileCategory.ARCHIVE,
    FileCategory.APK,
)

/** The home sections in their default order: every section, Tools directly below Recents. */
fun defaultHomeSections(): List<HomeSection> = HomeSection.entries.toList()

/** The folder shortcuts the home screen shows before the user picks their own. */
fun defaultHomeShortcuts(): List<HomeShortcut> = HomeShortcut.entries.toList()

/** The tools (by Tool name) on the home tools card before the user picks their own. */
fun defaultHomeToolsCardTools(): List<String> = listOf(
    Tool.ANALYZER.name,
    Tool.DUPLICATES.name,
    Tool.JUNK_FINDER.name,
    Tool.RECYCLE_BIN.name,
)
