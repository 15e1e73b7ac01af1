/*
 * Turns settings-screen actions into repository writes and republishes the repository's settings
 * flow as a StateFlow for observers. Each public setter launches one coroutine in viewModelScope.
 * That coroutine either calls a repository method directly or builds a nested setter holding this
 * view model and the new value and runs it right away. The nested setters reach repository and
 * folderViews through the view model they capture. Every call launches its own coroutine, so
 * nothing here orders two writes made in quick succession.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Forwards each settings change to the repository and exposes the stored settings as state.
 * Setters return at once, and a change shows up in state only after the repository flow emits it.
 *
 * Each nested setter captures the view model and one value when constructed. Its set() suspends
 * until the repository write returns, and any exception from that write reaches the caller.
 */
class SettingsViewModel(
    internal val repository: SettingsRepository,
    internal val folderViews: FolderViewPrefsRepository,
) : ViewModel() {

    /**
     * Collection of settingsFlow starts with the first subscriber and stops 5000 ms after the last
     * one leaves, so a resubscription within that window reuses the running collection; while
     * stopped, the StateFlow keeps its last value. cachedSettings is read once, when the view
     * model is built.
     */
    val state: StateFlow<FyloSettings> = repository.settingsFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        // Initial value until the settings flow emits.
        repository.cachedSettings,
    )

    /**
     * viewModelScope runs on the main dispatcher in immediate mode, so the body starts
     * synchronously up to the repository call's first suspension. The coroutine is cancelled when
     * the view model is cleared, which can stop a write that is still suspended.
     */
    fun setMiniPlayer(enabled: Boolean) {
        viewModelScope.launch { repository.setMiniAudioPlayer(enabled) }
    }

    fun setMonochrome(enabled: Boolean) {
        viewModelScope.launch { repository.setMonochromeTheme(enabled) }
    }

    fun setMotion(motion: MotionMode) {
        viewModelScope.launch { repository.setMotionMode(motion) }
    }

    fun setRecycleEnabled(enabled: Boolean) {
        viewModelScope.launch { repository.setRecycleEnabled(enabled) }
    }

    /**
     * The day count goes to the repository unchanged; no range check happens here, so 0 or a
     * negative number is passed as is.
     */
    fun setRecyclePurgeDays(days: Int) {
        viewModelScope.launch { repository.setRecyclePurgeDays(days) }
    }

    fun setHaptics(enabled: Boolean) {
        viewModelScope.launch { repository.setHaptics(enabled) }
    }

    /**
     * The mode argument becomes RoutingSetter's options and ends in repository.setCategoryViewMode
     * for this one category only.
     */
    fun setCategoryMode(category: FileCategory, mode: RoutingOptions) {
        viewModelScope.launch { RoutingSetter(this@SettingsViewModel, category, mode).set() }
    }

    fun setTheme(mode: ThemeMode) {
        viewModelScope.launch { repository.setThemeMode(mode) }
    }

    fun setShowHidden(show: Boolean) {
        viewModelScope.launch { ShowHiddenSetter(this@SettingsViewModel, show).set() }
    }

    fun toggleHomeSection(section: HomeSection, enabled: Boolean) {
        viewModelScope.launch { repository.toggleHomeSection(section, enabled) }
    }

    /**
     * The offset is forwarded unchanged, for example -1 or 2, with no clamping at the list ends in
     * this class; moveHomeShortcut below follows the same rule.
     */
    fun moveHomeSection(section: HomeSection, by: Int) {
        viewModelScope.launch { repository.moveHomeSection(section, by) }
    }

    fun moveHomeShortcut(shortcut: HomeShortcut, by: Int) {
        viewModelScope.launch { repository.moveHomeShortcut(shortcut, by) }
    }

    fun resetRouting() {
        viewModelScope.launch { repository.resetViewerRouting() }
    }

    fun setAccent(palette: AccentPalette) {
        viewModelScope.launch { repository.setAccentPalette(palette) }
    }

    fun setApkInstaller(installer: ApkInstaller) {
        viewModelScope.launch { repository.setApkInstaller(installer) }
    }

    fun setConfirmDelete(confirm: Boolean) {
        viewModelScope.launch { ConfirmDeleteSetter(this@SettingsViewModel, confirm).set() }
    }

    /**
     * The column count is passed through without a bound check, so 0 reaches the repository as 0.
     */
    fun setGridColumns(columns: Int) {
        viewModelScope.launch { repository.setGridColumns(columns) }
    }

    fun setStorageCardShape(shape: ShapeStyle) {
        viewModelScope.launch { repository.setStorageCardShape(shape) }
    }

    fun setDefaultView(view: DefaultView) {
        viewModelScope.launch { DefaultViewSetter(this@SettingsViewModel, view).set() }
    }

    fun setDefaultSort(sort: FileSort) {
        viewModelScope.launch { repository.setDefaultSort(sort) }
    }

    fun setRememberPerLocation(enabled: Boolean) {
        viewModelScope.launch { RememberPerLocationSetter(this@SettingsViewModel, enabled).set() }
    }

    fun setFoldersFirst(enabled: Boolean) {
        viewModelScope.launch { repository.setFoldersFirst(enabled) }
    }

    fun setCompactRows(enabled: Boolean) {
        viewModelScope.launch { CompactRowsSetter(this@SettingsViewModel, enabled).set() }
    }

    fun setBookmarksMenu(enabled: Boolean) {
        viewModelScope.launch { BookmarksMenuSetter(this@SettingsViewModel, enabled).set() }
    }

    fun setCategoriesCarousel(enabled: Boolean) {
        viewModelScope.launch { CategoriesCarouselSetter(this@SettingsViewModel, enabled).set() }
    }

    fun setCategoryExpressiveShapes(enabled: Boolean) {
        viewModelScope.launch { CategoryExpressiveShapesSetter(this@SettingsViewModel, enabled).set() }
    }

    fun setShapeMorph(enabled: Boolean) {
        viewModelScope.launch { ShapeMorphSetter(this@SettingsViewModel, enabled).set() }
    }

    fun setShortcutIconShape(shape: ShapeStyle) {
        viewModelScope.launch { ShortcutIconShapeSetter(this@SettingsViewModel, shape).set() }
    }

    fun setSimpleStorageRing(enabled: Boolean) {
        viewModelScope.launch { SimpleStorageRingSetter(this@SettingsViewModel, enabled).set() }
    }

    fun setDensity(density: Density) {
        viewModelScope.launch { DensitySetter(this@SettingsViewModel, density).set() }
    }

    fun setSpringBounceOverscroll(enabled: Boolean) {
        viewModelScope.launch { SpringBounceOverscrollSetter(this@SettingsViewModel, enabled).set() }
    }

    fun setDualPane(enabled: Boolean) {
        viewModelScope.launch { DualPaneSetter(this@SettingsViewModel, enabled).set() }
    }

    fun setDynamicColor(enabled: Boolean) {
        // The result of SetDynamicColor built with this view model and the flag is called at once,
        // inside the same launched coroutine. The five setters below it are used the same way.
        viewModelScope.launch { SetDynamicColor(this@SettingsViewModel, enabled)() }
    }

    fun setFabShape(shape: ShapeStyle) {
        viewModelScope.launch { SetFabShape(this@SettingsViewModel, shape)() }
    }

    fun setFloatingNavBar(enabled: Boolean) {
        viewModelScope.launch { SetFloatingNavBar(this@SettingsViewModel, enabled)() }
    }

    fun setFolderIcon(style: FolderIconStyle) {
        viewModelScope.launch { SetFolderIcon(this@SettingsViewModel, style)() }
    }

    /**
     * The level is forwarded as given; no range is enforced before the call.
     */
    fun setSpringEnergy(level: Int) {
        viewModelScope.launch { SetSpringEnergy(this@SettingsViewModel, level)() }
    }

    fun setTabsOnHome(enabled: Boolean) {
        viewModelScope.launch { SetTabsOnHome(this@SettingsViewModel, enabled)() }
    }

    fun setHidePdfBars(enabled: Boolean) {
        viewModelScope.launch { repository.setHidePdfBarsOnScroll(enabled) }
    }

    fun setTextWrap(enabled: Boolean) {
        viewModelScope.launch { repository.setTextWrap(enabled) }
    }

    fun setUsbNotifications(enabled: Boolean) {
        viewModelScope.launch { repository.setUsbNotifications(enabled) }
    }

    fun setVideoResume(enabled: Boolean) {
        viewModelScope.launch { repository.setVideoResume(enabled) }
    }

    class BookmarksMenuSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setBookmarksMenu(enabled)
        }
    }

    /**
     * Per-location view presets. When turned off, the open folder views are refreshed as well.
     */
    class RememberPerLocationSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        /**
         * The preference is written first, and folderViews.clear() runs only after that write
         * returns and only when disabling. If the write throws, the clear is skipped.
         */
        suspend fun set() {
            viewModel.repository.setRememberPerLocation(enabled)
            // set(true) makes one repository write and leaves folderViews alone, while set(false)
            // makes the write and then clears folderViews.
            if (!enabled) viewModel.folderViews.clear()
        }
    }

    class CategoriesCarouselSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setCategoriesCarousel(enabled)
        }
    }

    /**
     * Per-category routing options for the given [FileCategory].
     */
    class RoutingSetter(private val viewModel: SettingsViewModel, private val category: FileCategory, private val options: RoutingOptions) {
        /**
         * Category and options travel together in one repository call, so routing for other
         * categories is not written by this setter.
         */
        suspend fun set() {
            viewModel.repository.setCategoryViewMode(category, options)
        }
    }

    class CategoryExpressiveShapesSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setCategoryExpressiveShapes(enabled)
        }
    }

    class ShapeMorphSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setShapeMorph(enabled)
        }
    }

    class CompactRowsSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setCompactRows(enabled)
        }
    }

    class ShortcutIconShapeSetter(private val viewModel: SettingsViewModel, private val shape: ShapeStyle) {
        suspend fun set() {
            viewModel.repository.setShortcutIconShape(shape)
        }
    }

    class ConfirmDeleteSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setConfirmDelete(enabled)
        }
    }
    /**
     * The constructor value is named enabled, but setShowHidden passes its show argument here;
     * true means hidden entries are requested to be shown.
     */
    class ShowHiddenSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setShowHidden(enabled)
        }
    }
    class DefaultViewSetter(private val viewModel: SettingsViewModel, private val defaultView: DefaultView) {
        suspend fun set() {
            viewModel.repository.setDefaultView(defaultView)
        }
    }
    class SimpleStorageRingSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setSimpleStorageRing(enabled)
        }
    }
    /**
     * Density is stored through the repository as the enum value it was given; any effect on
     * layout comes only once state emits the new settings.
     */
    class DensitySetter(private val viewModel: SettingsViewModel, private val density: Density) {
        suspend fun set() {
            viewModel.repository.setDensity(density)
        }
    }
    class SpringBounceOverscrollSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            viewModel.repository.setSpringBounceOverscroll(enabled)
        }
    }
    class DualPaneSetter(private val viewModel: SettingsViewModel, private val enabled: Boolean) {
        suspend fun set() {
            // set() performs just this one write, so running the same setter twice issues two
            // identical repository calls.
            viewModel.repository.setDualPane(enabled)
        }
    }
}
