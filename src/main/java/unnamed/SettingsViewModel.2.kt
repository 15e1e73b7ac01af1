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
 */
class SettingsViewModel(
    private val repository: SettingsRepository,
    private val folderViews: FolderViewPrefsRepository,
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for 5 seconds after the last
     * collector leaves. A short gap, such as a configuration change, reuses it instead of
     * restarting it. After that window the flow stops until a new collector arrives.
     */
    val state: StateFlow<FyloSettings> = repository.settingsFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        // Initial value until the settings flow emits.
        repository.cachedSettings,
    )

    fun setMiniPlayer(enabled: Boolean) {
        // Each setter starts its own coroutine in viewModelScope, so a write is cancelled if the
        // ViewModel is cleared first. Two rapid calls are not ordered against each other once
        // either one suspends.
        viewModelScope.launch { repository.setMiniPlayer(enabled) }
    }

    fun setMonochrome(enabled: Boolean) {
        viewModelScope.launch { repository.setMonochromeTheme(enabled) }
    }

    fun setMotion(motion: MotionLevel) {
        viewModelScope.launch { repository.setMotion(motion) }
    }

    fun setRecycleEnabled(enabled: Boolean) {
        viewModelScope.launch { repository.setRecycleEnabled(enabled) }
    }

    /**
     * days is passed on as given, with no range check here.
     */
    fun setRecyclePurgeDays(days: Int) {
        viewModelScope.launch { repository.setRecyclePurgeDays(days) }
    }

    fun setHapticFeedback(enabled: Boolean) {
        viewModelScope.launch { repository.setHapticFeedback(enabled) }
    }

    fun setCategoryMode(category: FileCategory, mode: RoutingOptions) {
        viewModelScope.launch { repository.setCategoryMode(category, mode) }
    }

    fun setKeepScreenOn(enabled: Boolean) {
        viewModelScope.launch { repository.setKeepScreenOn(enabled) }
    }

    fun setThemeMode(style: CornerShape) {
        viewModelScope.launch { repository.setThemeMode(style) }
    }

    fun setShowHidden(show: Boolean) {
        viewModelScope.launch { repository.setShowHidden(show) }
    }

    fun setAutoPlay(enabled: Boolean) {
        viewModelScope.launch { repository.setAutoPlay(enabled) }
    }

    fun setThemeStyle(style: CornerShape) {
        viewModelScope.launch { repository.setThemeStyle(style) }
    }

    fun setAnimations(enabled: Boolean) {
        viewModelScope.launch { repository.setAnimations(enabled) }
    }

    fun setSearchMode(mode: ThemeMode) {
        viewModelScope.launch { repository.setSearchMode(mode) }
    }

    fun setShowStatusBar(show: Boolean) {
        viewModelScope.launch { repository.setShowStatusBar(show) }
    }

    fun setSectionEnabled(section: HomeSection, enabled: Boolean) {
        viewModelScope.launch { repository.setSectionEnabled(section, enabled) }
    }

    fun setShortcutEnabled(shortcut: HomeShortcut, enabled: Boolean) {
        viewModelScope.launch { repository.setShortcutEnabled(shortcut, enabled) }
    }

    /**
     * The offset by is passed on unchanged, with no bounds check here.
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

    fun setAccent(palette: AccentPalette2) {
        viewModelScope.launch { repository.setAccentPalette(palette) }
    }

    fun setApkInstaller(installer: ApkInstaller) {
        viewModelScope.launch { repository.setApkInstaller(installer) }
    }

    fun setTrashEnabled(enabled: Boolean) {
        viewModelScope.launch { repository.setTrashEnabled(enabled) }
    }

    fun setLargeText(enabled: Boolean) {
        viewModelScope.launch { repository.setLargeText(enabled) }
    }

    fun setAutoUpdate(enabled: Boolean) {
        viewModelScope.launch { repository.setAutoUpdate(enabled) }
    }

    fun setShowHiddenFiles(show: Boolean) {
        viewModelScope.launch { repository.setShowHiddenFiles(show) }
    }

    fun setShowFileExtensions(show: Boolean) {
        viewModelScope.launch { repository.setShowFileExtensions(show) }
    }

    /**
     * The list is passed on as given. Duplicates or absent categories are not checked here.
     */
    fun setCategoryOrder(order: List<FileCategory>) {
        viewModelScope.launch { repository.setCategoryOrder(order) }
    }

    fun setConfirmDelete(confirm: Boolean) {
        viewModelScope.launch { repository.setConfirmDelete(confirm) }
    }

    fun setSortOrder(order: IconPack) {
        viewModelScope.launch { repository.setSortOrder(order) }
    }

    /**
     * columns is not checked here, so zero or negative values reach the repository unchanged.
     */
    fun setGridColumns(columns: Int) {
        viewModelScope.launch { repository.setGridColumns(columns) }
    }

    fun setShowThumbnails(show: Boolean) {
        viewModelScope.launch { repository.setShowThumbnails(show) }
    }

    fun setFontScale(scale: Int) {
        viewModelScope.launch { repository.setFontScale(scale) }
    }

    fun setDefaultStorage(entry: FolderEntry) {
        viewModelScope.launch { repository.setDefaultStorage(entry) }
    }

    fun setCardShape(shape: CornerShape) {
        viewModelScope.launch { repository.setCardShape(shape) }
    }

    fun setViewLayout(layout: ViewLayout) {
        viewModelScope.launch { repository.setViewLayout(layout) }
    }

    fun setDateFormat(format: DateFormatStyle) {
        viewModelScope.launch { repository.setDateFormat(format) }
    }

    fun setSizeUnit(unit: SizeUnit) {
        viewModelScope.launch { repository.setSizeUnit(unit) }
    }

    fun setExitConfirmation(enabled: Boolean) {
        viewModelScope.launch { repository.setExitConfirmation(enabled) }
    }

    fun setSecureMode(enabled: Boolean) {
        viewModelScope.launch { repository.setSecureMode(enabled) }
    }

    fun setRememberPath(enabled: Boolean) {
        viewModelScope.launch { repository.setRememberPath(enabled) }
    }

    fun setShowFolderSizes(show: Boolean) {
        viewModelScope.launch { repository.setShowFolderSizes(show) }
    }

    fun setFoldersFirst(enabled: Boolean) {
        viewModelScope.launch { repository.setFoldersFirst(enabled) }
    }

    fun setShowRecentFiles(show: Boolean) {
        viewModelScope.launch { repository.setShowRecentFiles(show) }
    }

    fun setShowStorageBar(show: Boolean) {
        viewModelScope.launch { repository.setShowStorageBar(show) }
    }

    fun setBiometricLock(enabled: Boolean) {
        viewModelScope.launch { repository.setBiometricLock(enabled) }
    }

    fun setCompactList(enabled: Boolean) {
        viewModelScope.launch { repository.setCompactList(enabled) }
    }
}
