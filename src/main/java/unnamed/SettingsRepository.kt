/*
 * Exposes the app's settings as a Flow read from one Preferences DataStore and writes them back
 * through suspend setters. Reading goes data → catch (an IOException becomes empty preferences) →
 * buildSettings → onEach, which also stores the result in cachedSettings, so that cache only
 * changes while something collects settingsFlow. Every write runs inside dataStore.edit, either
 * through the single-key put helpers or as one multi-key transaction, and each committed edit is
 * emitted again through settingsFlow. List settings are stored as comma-joined names, with
 * "__none__" marking a deliberately empty list. The top-level parse functions turn a missing or
 * blank value into a default list.
 */
package unnamed

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import java.io.IOException

/** The one Preferences DataStore file that holds the settings. */
private val Context.settingsDataStore by preferencesDataStore("fylo_settings")

/**
 * Persists [FyloSettings] via Preferences DataStore.
 */
class SettingsRepository(context: Context) {
    // The DataStore comes from the application context, so the repository keeps no reference to a
    // shorter-lived context. Every SettingsRepository built in the process shares the same store,
    // because the preferencesDataStore delegate is keyed by file name.
    private val dataStore = context.applicationContext.settingsDataStore

    /** Last settings emitted by [settingsFlow]. */
    @Volatile
    var cachedSettings = FyloSettings()
        // Only the onEach step of settingsFlow writes this field. Until the first collected
        // emission it holds a default-constructed FyloSettings. @Volatile makes a write from the
        // collecting coroutine visible to readers on other threads.
        private set

    /**
     * Settings read from the store. An [IOException] while reading falls back
     * to empty preferences, so every field takes its default.
     */
    val settingsFlow: Flow<FyloSettings> = dataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs -> buildSettings(prefs) }
        .onEach { cachedSettings = it }

    /** The settings flow under the name most screens read it by. */
    val settings: Flow<FyloSettings> get() = settingsFlow

    /** The last settings read, under the name screens use as a flow's initial value. */
    val currentSettings: FyloSettings get() = cachedSettings

    // ═══════════════════════════════════════════════════════════
    //  Preference keys.
    // ═══════════════════════════════════════════════════════════
    companion object {
        /**
         * The string passed to each key is the name stored on disk. Renaming one leaves the old
         * value unread, so that field silently goes back to its buildSettings default.
         */
        val themeMode = stringPreferencesKey("theme_mode")
        val dynamicColor = booleanPreferencesKey("dynamic_color")
        val accentPalette = stringPreferencesKey("accent_palette")
        val monochromeTheme = booleanPreferencesKey("monochrome_theme")
        val density = stringPreferencesKey("density")
        val folderIconStyle = stringPreferencesKey("folder_icon_style")
        val iconPack = stringPreferencesKey("icon_pack")
        val motionMode = stringPreferencesKey("motion_mode")
        /**
         * Read with a default of 50. setSpringEnergy stores any Int without clamping.
         */
        val springEnergy = intPreferencesKey("spring_energy")
        val listStagger = booleanPreferencesKey("list_stagger")
        val shapeMorph = booleanPreferencesKey("shape_morph")
        val springBounceOverscroll = booleanPreferencesKey("spring_bounce_overscroll")
        val showExifGps = booleanPreferencesKey("show_exif_gps")
        val textWrap = booleanPreferencesKey("text_wrap")
        val videoResume = booleanPreferencesKey("video_resume")
        val hidePdfBarsOnScroll = booleanPreferencesKey("hide_pdf_bars_on_scroll")
        val miniAudioPlayer = booleanPreferencesKey("mini_audio_player")
        val miniAudioPlayerAsked = booleanPreferencesKey("mini_audio_player_asked")
        val defaultView = stringPreferencesKey("default_view")
        val sortKey = stringPreferencesKey("sort_key")
        val sortDirection = stringPreferencesKey("sort_direction")
        val grouping = stringPreferencesKey("grouping")
        /**
         * This one key feeds both defaultSort.foldersFirst and the top-level foldersFirst field.
         * Both setDefaultSort and setFoldersFirst overwrite it.
         */
        val foldersFirst = booleanPreferencesKey("folders_first")
        val showHidden = booleanPreferencesKey("show_hidden")
        val rememberPerLocation = booleanPreferencesKey("remember_per_location")
        val tabsOnHome = booleanPreferencesKey("tabs_on_home")
        val confirmDelete = booleanPreferencesKey("confirm_delete")
        val compactRows = booleanPreferencesKey("compact_rows")
        /**
         * Defaults to 0 when absent, and setGridColumns writes it unclamped.
         */
        val gridColumns = intPreferencesKey("grid_columns")
        val dualPane = booleanPreferencesKey("dual_pane")
        val chatModelId = stringPreferencesKey("chat_model_id")
        val categoriesCarousel = booleanPreferencesKey("categories_carousel")
        val categoryExpressiveShapes = booleanPreferencesKey("category_expressive_shapes")
        val simpleStorageRing = booleanPreferencesKey("simple_storage_ring")
        val bookmarksMenu = booleanPreferencesKey("bookmarks_menu")
        val storageCardShape = stringPreferencesKey("storage_card_shape")
        val shortcutIconShape = stringPreferencesKey("shortcut_icon_shape")
        val fabShape = stringPreferencesKey("fab_shape")
        /**
         * Stored as comma-joined FileCategory names, or "__none__". parseCategories decodes it.
         */
        val homeCategories = stringPreferencesKey("home_categories")
        val homeSections = stringPreferencesKey("home_sections")
        /**
         * Holds the names of every HomeSection entry at the time of the last section write.
         * parseHomeSections treats entries missing from it as newly added sections.
         */
        val homeSectionsKnown = stringPreferencesKey("home_sections_known")
        // Sections treated as already known when no known list is stored.
        val defaultHomeSections = listOf(
            HomeSection.STORAGE,
            HomeSection.CATEGORIES,
            HomeSection.QUICK_ACCESS,
            HomeSection.UTILITIES,
            HomeSection.BOOKMARKS,
            HomeSection.RECENTS,
        )
        val homeShortcuts = stringPreferencesKey("home_shortcuts")
        val homeToolsCard = booleanPreferencesKey("home_tools_card")
        /**
         * Stored as comma-joined free-form tool id strings. Both toggleHomeToolsCardTool and
         * parseToolIds cap the list at 12.
         */
        val homeToolsCardTools = stringPreferencesKey("home_tools_card_tools")
        val homeToolsOrder = stringPreferencesKey("home_tools_order")
        val apkInstaller = stringPreferencesKey("apk_installer")
        val categoryGrid = booleanPreferencesKey("category_grid")
        /**
         * Clamped to 2..6 both when written and when read, so a stored 9 is read back as 6.
         */
        val categoryGridColumns = intPreferencesKey("category_grid_columns")
        /**
         * Clamped to 70..150 only on write, and read back with a default of 100.
         */
        val iconScale = intPreferencesKey("icon_scale")
        val floatingNavBar = booleanPreferencesKey("floating_nav_bar")
        /**
         * Paths are joined with the NUL character instead of commas, so a path that contains a
         * comma survives the round trip.
         */
        val analyzerExcludedFolders = stringPreferencesKey("analyzer_excluded_folders")
        val recycleEnabled = booleanPreferencesKey("recycle_enabled")
        /**
         * setRecyclePurgeDays clamps writes to 0..365, and a missing value reads as 30.
         */
        val recyclePurgeDays = intPreferencesKey("recycle_purge_days")
        val archiveFormatZip = booleanPreferencesKey("archive_format_zip")
        val usbNotifications = booleanPreferencesKey("usb_notifications")
        val haptics = booleanPreferencesKey("haptics")
        val extractOpenFolder = booleanPreferencesKey("extract_open_folder")
        val vaultBiometric = booleanPreferencesKey("vault_biometric")
        val secureRecents = booleanPreferencesKey("secure_recents")
        val onboardingComplete = booleanPreferencesKey("onboarding_complete")
        val appLock = booleanPreferencesKey("app_lock")
        val shizukuEnabled = booleanPreferencesKey("shizuku_enabled")
        /**
         * setShizukuConsented sets this together with shizukuEnabled in one edit.
         */
        val shizukuConsentGiven = booleanPreferencesKey("shizuku_consent_given")
    }

    // ═══════════════════════════════════════════════════════════
    //  Per-category viewer routing, stored as individual keys like
    //  route_AUDIO / route_IMAGE.
    // ═══════════════════════════════════════════════════════════
    private fun categoryRouteKey(category: FileCategory) =
        stringPreferencesKey("route_${category.name}")

    // ═══════════════════════════════════════════════════════════
    //  buildSettings — maps every Preferences key to its FyloSettings
    //  field, falling back to a default when the key is missing.
    //  `runCatching { enum.valueOf(raw) }.getOrNull()` guards
    //  against a stored string that no longer matches any enum entry
    //  instead of crashing.
    // ═══════════════════════════════════════════════════════════
    private fun buildSettings(prefs: Preferences): FyloSettings {
        // The map starts as a copy of the default routing, so editing it leaves
        // FileCategories.routeByCategory untouched. A category keeps its default unless its route_
        // key parses to a RoutingOptions entry.
        val categoryRoutes = FileCategories.routeByCategory.toMutableMap().apply {
            // Only categories listed in FileCategories.categories are looked up. A stored route_
            // key for any other name is ignored.
            FileCategories.categories.forEach { category ->
                prefs[categoryRouteKey(category)]
                    ?.let { runCatching { RoutingOptions.valueOf(it) }.getOrNull() }
                    ?.let { put(category, it) }
            }
        }
        // Each missing key takes the literal default written beside it. Any enum string that no
        // longer parses falls to that same default, for example a stored density name that no
        // longer exists becomes COMFORTABLE.
        return FyloSettings(
            themeMode = prefs[themeMode]
                ?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.SYSTEM,
            dynamicColor = prefs[dynamicColor] ?: true,
            accentPalette = prefs[accentPalette]
                ?.let { runCatching { AccentPalette.valueOf(it) }.getOrNull() } ?: AccentPalette.INDIGO,
            monochrome = prefs[monochromeTheme] ?: false,
            density = prefs[density]
                ?.let { runCatching { Density.valueOf(it) }.getOrNull() } ?: Density.COMFORTABLE,
            folderIconStyle = prefs[folderIconStyle]
                ?.let { runCatching { FolderIconStyle.valueOf(it) }.getOrNull() } ?: FolderIconStyle.YELLOW,
            iconPack = prefs[iconPack]
                ?.let { runCatching { IconPack.valueOf(it) }.getOrNull() } ?: IconPack.ORIGINAL,
            motionMode = prefs[motionMode]
                ?.let { runCatching { MotionMode.valueOf(it) }.getOrNull() } ?: MotionMode.EXPRESSIVE,
            springEnergy = prefs[springEnergy] ?: 50,
            listStagger = prefs[listStagger] ?: true,
            shapeMorph = prefs[shapeMorph] ?: true,
            springBounceOverscroll = prefs[springBounceOverscroll] ?: false,
            viewerRouting = categoryRoutes,
            showExifGps = prefs[showExifGps] ?: false,
            textWrap = prefs[textWrap] ?: true,
            videoResume = prefs[videoResume] ?: true,
            hidePdfBarsOnScroll = prefs[hidePdfBarsOnScroll] ?: true,
            miniPlayer = prefs[miniAudioPlayer] ?: false,
            miniPlayerAsked = prefs[miniAudioPlayerAsked] ?: false,
            defaultView = prefs[defaultView]
                ?.let { runCatching { DefaultView.valueOf(it) }.getOrNull() } ?: DefaultView.LIST,
            defaultSort = FileSort(
                field = prefs[sortKey]
                    ?.let { runCatching { SortField.valueOf(it) }.getOrNull() } ?: SortField.NAME,
                direction = prefs[sortDirection]
                    ?.let { runCatching { SortDirection.valueOf(it) }.getOrNull() } ?: SortDirection.ASC,
                foldersFirst = prefs[foldersFirst] ?: true,
            ),
            defaultGrouping = prefs[grouping]
                ?.let { runCatching { Grouping.valueOf(it) }.getOrNull() } ?: Grouping.NONE,
            foldersFirst = prefs[foldersFirst] ?: true,
            showHidden = prefs[showHidden] ?: false,
            tabsOnHome = prefs[tabsOnHome] ?: false,
            rememberPerLocation = prefs[rememberPerLocation] ?: false,
            confirmDelete = prefs[confirmDelete] ?: true,
            compactRows = prefs[compactRows] ?: false,
            dualPane = prefs[dualPane] ?: false,
            gridColumns = prefs[gridColumns] ?: 0,
            chatModelId = prefs[chatModelId] ?: LocalModelCatalog.defaultId,
            categoriesCarousel = prefs[categoriesCarousel] ?: true,
            categoryExpressiveShapes = prefs[categoryExpressiveShapes] ?: false,
            simpleStorageRing = prefs[simpleStorageRing] ?: false,
            bookmarksMenu = prefs[bookmarksMenu] ?: false,
            storageCardShape = prefs[storageCardShape]
                ?.let { runCatching { ShapeStyle.valueOf(it) }.getOrNull() } ?: ShapeStyle.DEFAULT,
            shortcutIconShape = prefs[shortcutIconShape]
                ?.let { runCatching { ShapeStyle.valueOf(it) }.getOrNull() } ?: ShapeStyle.DEFAULT,
            fabShape = prefs[fabShape]
                ?.let { runCatching { ShapeStyle.valueOf(it) }.getOrNull() } ?: ShapeStyle.DEFAULT,
            homeCategories = parseCategories(prefs[homeCategories]),
            homeSections = parseHomeSections(prefs[homeSections], prefs[homeSectionsKnown]),
            homeShortcuts = parseShortcuts(prefs[homeShortcuts]),
            homeToolsCard = prefs[homeToolsCard] ?: false,
            homeToolsCardTools = parseToolIds(prefs[homeToolsCardTools]),
            homeToolsOrder = prefs[homeToolsOrder]
                ?.let { runCatching { HomeToolsOrder.valueOf(it) }.getOrNull() } ?: HomeToolsOrder.PICKS,
            apkInstaller = prefs[apkInstaller]
                ?.let { runCatching { ApkInstaller.valueOf(it) }.getOrNull() } ?: ApkInstaller.FYLO,
            categoryGrid = prefs[categoryGrid] ?: false,
            categoryGridColumns = (prefs[categoryGridColumns] ?: 3).coerceIn(2, 6),
            iconScale = prefs[iconScale] ?: 100,
            floatingNavBar = prefs[floatingNavBar] ?: true,
            analyzerExcludedFolders = parseExcludedFolders(prefs[analyzerExcludedFolders]),
            recycleEnabled = prefs[recycleEnabled] ?: true,
            recyclePurgeDays = prefs[recyclePurgeDays] ?: 30,
            archiveFormatIsZip = prefs[archiveFormatZip] ?: true,
            usbNotifications = prefs[usbNotifications] ?: true,
            haptics = prefs[haptics] ?: true,
            shizukuEnabled = prefs[shizukuEnabled] ?: false,
            shizukuConsentGiven = prefs[shizukuConsentGiven] ?: false,
            extractOpenFolder = prefs[extractOpenFolder] ?: false,
            vaultBiometric = prefs[vaultBiometric] ?: true,
            secureRecents = prefs[secureRecents] ?: true,
            appLock = prefs[appLock] ?: false,
            onboardingComplete = prefs[onboardingComplete] ?: false,
        )
    }

    // ═══════════════════════════════════════════════════════════
    //  Typed set* helpers.
    // ═══════════════════════════════════════════════════════════
    suspend fun setThemeMode(value: ThemeMode) = putString(themeMode, value.name)
    suspend fun setDynamicColor(value: Boolean) = putBoolean(dynamicColor, value)
    suspend fun setAccentPalette(value: AccentPalette) = putString(accentPalette, value.name)
    suspend fun setMonochromeTheme(value: Boolean) = putBoolean(monochromeTheme, value)
    suspend fun setDensity(value: Density) = putString(density, value.name)
    suspend fun setFolderIconStyle(value: FolderIconStyle) = putString(folderIconStyle, value.name)
    suspend fun setIconPack(value: IconPack) = putString(iconPack, value.name)
    suspend fun setMotionMode(value: MotionMode) = putString(motionMode, value.name)
    // Stored as given, with no range check, unlike the icon scale and grid column setters.
    suspend fun setSpringEnergy(value: Int) = putInt(springEnergy, value)

    suspend fun setListStagger(value: Boolean) = putBoolean(listStagger, value)
    suspend fun setShapeMorph(value: Boolean) = putBoolean(shapeMorph, value)
    suspend fun setSpringBounceOverscroll(value: Boolean) = putBoolean(springBounceOverscroll, value)
    suspend fun setTextWrap(value: Boolean) = putBoolean(textWrap, value)
    suspend fun setVideoResume(value: Boolean) = putBoolean(videoResume, value)
    // Writes route_<category name>. Only resetViewerRouting removes these keys again.
    suspend fun setCategoryViewMode(category: FileCategory, mode: RoutingOptions) = putString(categoryRouteKey(category), mode.name)
    suspend fun setDefaultView(value: DefaultView) = putString(defaultView, value.name)
    // The three sort keys are written in one edit, so a collector never sees a new field paired
    // with an old direction. The foldersFirst key here is the same one setFoldersFirst writes.
    suspend fun setDefaultSort(value: FileSort) = dataStore.edit { prefs ->
        prefs[sortKey] = value.field.name
        prefs[sortDirection] = value.direction.name
        prefs[foldersFirst] = value.foldersFirst
    }
    suspend fun setShowHidden(value: Boolean) = putBoolean(showHidden, value)
    suspend fun setRememberPerLocation(value: Boolean) = putBoolean(rememberPerLocation, value)
    suspend fun setTabsOnHome(value: Boolean) = putBoolean(tabsOnHome, value)
    suspend fun setConfirmDelete(value: Boolean) = putBoolean(confirmDelete, value)
    suspend fun setCompactRows(value: Boolean) = putBoolean(compactRows, value)
    suspend fun setDualPane(value: Boolean) = putBoolean(dualPane, value)
    suspend fun setGridColumns(value: Int) = putInt(gridColumns, value)
    suspend fun setChatModelId(value: String) = putString(chatModelId, value)
    suspend fun setCategoriesCarousel(value: Boolean) = putBoolean(categoriesCarousel, value)
    suspend fun setCategoryExpressiveShapes(value: Boolean) = putBoolean(categoryExpressiveShapes, value)
    suspend fun setSimpleStorageRing(value: Boolean) = putBoolean(simpleStorageRing, value)
    suspend fun setBookmarksMenu(value: Boolean) = putBoolean(bookmarksMenu, value)
    suspend fun setStorageCardShape(value: ShapeStyle) = putString(storageCardShape, value.name)
    suspend fun setFabShape(value: ShapeStyle) = putString(fabShape, value.name)
    // An empty list is stored as "__none__" because parseCategories turns a missing or blank value
    // back into the defaults. For example, [IMAGE, AUDIO] is stored as "IMAGE,AUDIO". FOLDER and
    // OTHER are not filtered here; parseCategories drops them when reading.
    suspend fun setHomeCategories(value: List<FileCategory>) = putString(
        homeCategories,
        if (value.isEmpty()) "__none__" else value.joinToString(",") { it.name },
    )
    suspend fun setHomeToolsCard(value: Boolean) = putBoolean(homeToolsCard, value)
    suspend fun setHomeToolsOrder(value: HomeToolsOrder) = putString(homeToolsOrder, value.name)
    suspend fun setCategoryGrid(value: Boolean) = putBoolean(categoryGrid, value)
    // For example, 8 is stored as 6 and 1 is stored as 2.
    suspend fun setCategoryGridColumns(value: Int) = putInt(categoryGridColumns, value.coerceIn(2, 6))
    // For example, 200 is stored as 150 and 50 is stored as 70.
    suspend fun setIconScale(value: Int) = putInt(iconScale, value.coerceIn(70, 150))
    suspend fun setFloatingNavBar(value: Boolean) = putBoolean(floatingNavBar, value)

    suspend fun setUsbNotifications(value: Boolean) = putBoolean(usbNotifications, value)
    suspend fun setHaptics(value: Boolean) = putBoolean(haptics, value)
    suspend fun setOnboardingComplete(value: Boolean) = putBoolean(onboardingComplete, value)
    suspend fun setShizukuEnabled(value: Boolean) = putBoolean(shizukuEnabled, value)

    suspend fun setGrouping(value: Grouping) = putString(grouping, value.name)
    suspend fun setFoldersFirst(value: Boolean) = putBoolean(foldersFirst, value)
    suspend fun setRecycleEnabled(value: Boolean) = putBoolean(recycleEnabled, value)
    // For example, -5 is stored as 0 and 400 is stored as 365.
    suspend fun setRecyclePurgeDays(value: Int) = putInt(recyclePurgeDays, value.coerceIn(0, 365))
    suspend fun setExtractOpenFolder(value: Boolean) = putBoolean(extractOpenFolder, value)
    suspend fun setApkInstaller(value: ApkInstaller) = putString(apkInstaller, value.name)
    suspend fun setShortcutIconShape(value: ShapeStyle) = putString(shortcutIconShape, value.name)
    suspend fun setHidePdfBarsOnScroll(value: Boolean) = putBoolean(hidePdfBarsOnScroll, value)
    // This leaves miniAudioPlayerAsked untouched. Use setMiniPlayerChoice to record that the user
    // was asked.
    suspend fun setMiniAudioPlayer(value: Boolean) = putBoolean(miniAudioPlayer, value)

    // All route keys are removed in one edit, so on the next read every category falls back to its
    // entry in FileCategories.routeByCategory.
    suspend fun resetViewerRouting() = dataStore.edit { prefs ->
        FileCategories.categories.forEach { prefs.remove(categoryRouteKey(it)) }
    }

    // Stores the choice and marks the question as asked in a single transaction.
    suspend fun setMiniPlayerChoice(minimise: Boolean) = dataStore.edit {
        it[miniAudioPlayer] = minimise
        it[miniAudioPlayerAsked] = true
    }

    /** Returns false only when the tool could not be added because the card is full. */
    suspend fun toggleHomeToolsCardTool(toolId: String): Boolean {
        // added is a local that the edit lambda sets. Its value is returned only after edit has
        // completed.
        var added = true
        dataStore.edit {
            // Parsing applies the same 12-item cap. A missing or blank value starts from
            // defaultHomeToolsCardTools().
            val current = parseToolIds(it[homeToolsCardTools])
            val next = if (current.contains(toolId)) current - toolId else {
                // With 12 tools present, toggling a new id writes nothing and returns false.
                // Toggling an id that is already present removes it even when the card is full.
                if (current.size >= 12) {
                    added = false
                    return@edit
                }
                current + toolId
            }
            // Removing the last tool stores "__none__", so the card stays empty instead of
            // refilling with defaults on the next read.
            it[homeToolsCardTools] = if (next.isEmpty()) "__none__" else next.joinToString(",")
        }
        return added
    }

    // Disabling TOOLS, or enabling a section that is already present, returns from the edit
    // without writing anything.
    suspend fun toggleHomeSection(section: HomeSection, enabled: Boolean) {
        dataStore.edit {
            val current = parseHomeSections(it[homeSections], it[homeSectionsKnown])
            val next = when {
                enabled && section !in current -> current + section
                // When the section is absent, current - section leaves the list as it was, but the
                // known list is still rewritten below.
                !enabled && section != HomeSection.TOOLS -> current - section
                else -> return@edit
            }
            // Writing the section list always refreshes homeSectionsKnown in the same edit.
            writeSectionPrefs(it, next)
        }
    }

    suspend fun moveHomeSection(section: HomeSection, by: Int) {
        dataStore.edit {
            val current = parseHomeSections(it[homeSections], it[homeSectionsKnown])
            // moveItem returns null when the section is not in the list or the target index is out
            // of range, and then nothing is written.
            val moved = current.moveItem(section, by) ?: return@edit
            writeSectionPrefs(it, moved)
        }
    }

    suspend fun toggleHomeShortcut(shortcut: HomeShortcut, enabled: Boolean) {
        dataStore.edit {
            val current = parseShortcuts(it[homeShortcuts])
            val next = when {
                enabled && shortcut !in current -> current + shortcut
                !enabled && shortcut in current -> current - shortcut
                else -> return@edit
            }
            // Removing the last shortcut stores "__none__", so the defaults do not come back when
            // parseShortcuts reads it.
            it[homeShortcuts] = if (next.isEmpty()) "__none__" else next.joinToString(",") { item -> item.name }
        }
    }

    suspend fun moveHomeShortcut(shortcut: HomeShortcut, by: Int) {
        dataStore.edit {
            val current = parseShortcuts(it[homeShortcuts])
            val moved = current.moveItem(shortcut, by) ?: return@edit
            // No sentinel is needed here because the moved list still contains the shortcut and so
            // is never empty.
            it[homeShortcuts] = moved.joinToString(",") { item -> item.name }
        }
    }

    // Recording every current HomeSection entry as known stops parseHomeSections from appending
    // them again as new sections on later reads. For that to hold, the known list has to be
    // written in the same edit as the section list.
    private fun writeSectionPrefs(prefs: MutablePreferences, sections: List<HomeSection>) {
        prefs[homeSections] = if (sections.isEmpty()) "__none__" else sections.joinToString(",") { it.name }
        prefs[homeSectionsKnown] = HomeSection.entries.joinToString(",") { it.name }
    }

    // Giving consent also turns the feature on, and both keys are written in one edit.
    suspend fun setShizukuConsented() = dataStore.edit {
        it[shizukuConsentGiven] = true
        it[shizukuEnabled] = true
    }

    // Paths are normalised before they are joined. For example, ["/sdcard/DCIM/", "/sdcard/DCIM",
    // " "] becomes "/sdcard/DCIM": the trailing slash is trimmed, the blank entry is dropped and
    // the duplicate is removed. An empty list is stored as an empty string, which
    // parseExcludedFolders reads back as an empty list.
    suspend fun setAnalyzerExcludedFolders(paths: List<String>) = putString(
        analyzerExcludedFolders,
        paths.map { it.trimEnd('/') }.filter { it.isNotBlank() }.distinct().joinToString("\u0000"),
    )

    // Single-key write helpers
    private suspend fun putBoolean(key: Preferences.Key<Boolean>, value: Boolean) = dataStore.edit { it[key] = value }
    // Each helper call is its own edit transaction, so consecutive calls produce separate writes
    // and can produce separate emissions.
    private suspend fun putInt(key: Preferences.Key<Int>, value: Int) = dataStore.edit { it[key] = value }
    private suspend fun putString(key: Preferences.Key<String>, value: String) = dataStore.edit { it[key] = value }
}

/**
 * Swaps the item with the element at index + delta rather than shifting the elements in between.
 * For example, moving A by 2 in [A,B,C,D] gives [C,B,A,D]. Only the first occurrence of the item
 * is moved, and null means no move was possible.
 */
private fun <T> List<T>.moveItem(item: T, delta: Int): List<T>? {
    val currentIndex = indexOf(item)
    val nextIndex = currentIndex + delta
    if (currentIndex < 0 || nextIndex < 0 || nextIndex >= size) return null
    return toMutableList().also {
        it[currentIndex] = it[nextIndex]
        it[nextIndex] = item
    }
}

/**
 * Decodes the stored section order and then appends any HomeSection entries missing from the known
 * set. A null or blank value returns defaultHomeSections() before the known list is consulted.
 * "__none__" yields an empty selection. Unknown names are dropped and duplicates are removed.
 */
private fun parseHomeSections(raw: String?, knownRaw: String?): List<HomeSection> {
    if (raw.isNullOrBlank()) return defaultHomeSections()
    val selected = if (raw == "__none__") {
        emptyList()
    } else {
        raw.split(",").mapNotNull { runCatching { HomeSection.valueOf(it.trim()) }.getOrNull() }.distinct()
    }

    // When no known list is stored, the companion's six-section list counts as known, so any other
    // entry is treated as newly added.
    val known = knownRaw?.takeIf { it.isNotBlank() }?.split(",")
        ?.mapNotNull { runCatching { HomeSection.valueOf(it.trim()) }.getOrNull() }
        ?.toHashSet() ?: SettingsRepository.defaultHomeSections.toHashSet()

    val added = HomeSection.entries.filter { it !in known }
    // Example: with selected [STORAGE, RECENTS, BOOKMARKS] and added [TOOLS], the result is
    // [STORAGE, RECENTS, TOOLS, BOOKMARKS]. If RECENTS is not selected, TOOLS is appended at the
    // end instead.
    val recents = selected.indexOf(HomeSection.RECENTS)
    // A newly added Tools section is placed directly below Recents; other new sections go last.
    if (HomeSection.TOOLS in added && recents >= 0) {
        return selected.take(recents + 1) + HomeSection.TOOLS + selected.drop(recents + 1) +
            (added - HomeSection.TOOLS)
    }
    // Newly added sections are appended after the stored order, even when the stored value was
    // "__none__". This repeats on every read until writeSectionPrefs stores the full known list.
    return selected + added
}

/** The categories a user can put on the home screen: every kind of file but folders and OTHER. */
private val selectableHomeCategories: List<FileCategory> =
    FileCategory.entries.filter { it != FileCategory.FOLDER && it != FileCategory.OTHER }

/**
 * A null or blank value gives an empty list. Otherwise the value is split on NUL, each entry is
 * trimmed, and empty entries and duplicates are removed.
 */
private fun parseExcludedFolders(raw: String?): List<String> =
    raw?.takeIf { it.isNotBlank() }?.split("\u0000")?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct() ?: emptyList()

/**
 * A null or blank value gives defaultHomeShortcuts(). A non-sentinel value whose names all fail to
 * parse gives an empty list rather than the defaults.
 */
private fun parseShortcuts(raw: String?): List<HomeShortcut> = raw?.takeIf { it.isNotBlank() }?.let { stored ->
    if (stored == "__none__") emptyList() else stored.split(",").mapNotNull { runCatching { HomeShortcut.valueOf(it.trim()) }.getOrNull() }.distinct()
} ?: defaultHomeShortcuts()

private fun parseCategories(raw: String?): List<FileCategory> {
    if (raw.isNullOrBlank()) return defaultHomeCategories()
    if (raw == "__none__") return emptyList()
    val parsed = raw.split(",")
        .mapNotNull { runCatching { FileCategory.valueOf(it.trim()) }.getOrNull() }
        .filter { it in selectableHomeCategories }
        .distinct()
    // If every stored name is unknown or not selectable, the defaults are used. For example,
    // "FOLDER,OTHER" reads as defaultHomeCategories().
    return parsed.ifEmpty { defaultHomeCategories() }
}

/**
 * Ids are kept as trimmed strings without checking them against any enum, and the list is cut to
 * the first 12. For example, 15 stored ids read back as the first 12. A null or blank value gives
 * defaultHomeToolsCardTools().
 */
private fun parseToolIds(raw: String?): List<String> = raw?.takeIf { it.isNotBlank() }?.let { stored ->
    when (stored) {
        "__none__" -> emptyList()
        else -> stored.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(12)
    }
} ?: defaultHomeToolsCardTools()
