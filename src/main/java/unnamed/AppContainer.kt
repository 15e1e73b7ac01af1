package unnamed

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The app's one container: each shared object is created once, on first use, under the names its
 * callers read.
 */
class AppContainer(context: Context) {
    val context: Context = context.applicationContext

    val pluginPreferences: PluginSettingsStore by lazy { PluginSettingsStore(this.context) }
    val pluginResolver: PluginResolver by lazy { PluginResolver(pluginPreferences) }
    val sensorMonitor: SensorMonitor by lazy { SensorMonitor(this.context) }
    val tagRepository: TagRepository by lazy { TagRepository(this.context) }
    val quickAccessStore: TagRepository get() = tagRepository
    val deviceInfoRepository: DeviceInfoRepository by lazy { DeviceInfoRepository(this.context) }
    val pinnedRepository: PinnedRepository by lazy { PinnedRepository(this.context) }

    val billing: BillingRepository by lazy { BillingRepository(this.context) }
    val billingClient: BillingRepository get() = billing
    val purchases: BillingRepository get() = billing
    val premiumManager: BillingRepository get() = billing
    private val proStatusState: ProStatus by lazy { ProStatus(billing) }
    fun proStatus(): ProStatus = proStatusState
    fun featureAccess(): ProStatus = proStatusState
    val shizukuManager: com.elmedor.fylofilemanager.data.shizuku.ShizukuManager by lazy {
        com.elmedor.fylofilemanager.data.shizuku.ShizukuManager(this.context, settingsRepository, billing.isPro)
    }
    /** Keeps .bak copies of files before the editors overwrite them. */
    val documentParser: FileVersionStore by lazy { FileVersionStore(this.context) }
    /** The one audio player: the audio viewer and the shell's mini player both drive it. */
    val audioPlayer: AudioPlaybackHolder by lazy { AudioPlaybackHolder(this.context, storage) }

    /** Folder listings, volumes, search index and category lists (the shared file repository). */
    val storage: StorageRepository by lazy { StorageRepository(this.context, null) }
    val fileRepository: StorageRepository get() = storage
    val storageRepository: StorageRepository get() = storage
    val mediaStoreSync: MediaStoreSync by lazy { MediaStoreSync(this.context) }
    val mediaScanner: MediaStoreSync get() = mediaStoreSync
    val trashManager: MediaStoreSync get() = mediaStoreSync
    /** The file clipboard for copy/cut and paste. */
    val clipboard: Clipboard by lazy { Clipboard() }
    val fileClipboard: Clipboard get() = clipboard
    /** Rename, create, delete and zip; moves and deletions are told to the tag store. */
    val fileOperations: com.elmedor.fylofilemanager.data.fileops.FileOperations by lazy {
        com.elmedor.fylofilemanager.data.fileops.FileOperations(tagRepository)
    }
    val fileOps: com.elmedor.fylofilemanager.data.fileops.FileOperations get() = fileOperations
    /** The settings store; `settings` and `preferences` are the names other callers use. */
    val settingsRepository: SettingsRepository by lazy { SettingsRepository(this.context) }
    val settings: SettingsRepository get() = settingsRepository
    val preferences: SettingsRepository get() = settingsRepository
    val favorites: FavoritesRepository by lazy { FavoritesRepository(this.context) }
    val favoritesRepository: FavoritesRepository get() = favorites
    val layoutSettings: LayoutSettings by lazy { LayoutSettings() }
    val taskPanel: TaskPanel by lazy { TaskPanel() }
    val navigationEvents: NavigationEvents by lazy { NavigationEvents() }
    /** When to ask for a store rating. */
    val ratePrompt: ReviewRepository by lazy { ReviewRepository(this.context) }
    val folderViews: FolderViewPrefsRepository by lazy { FolderViewPrefsRepository(this.context) }
    internal val appLockRepository: AppLockRepository by lazy { AppLockRepository(this.context) }
    val lockRepository: LockRepository by lazy { LockRepository(this.context) }
    /** Loads file thumbnails for the file rows and grids. */
    val thumbnailLoader: coil3.ImageLoader by lazy { coil3.ImageLoader(this.context) }
    /** Per-folder colour and emoji. */
    val folderStyles: FolderAppearanceRepository by lazy { FolderAppearanceRepository(this.context) }

}

val LocalAppContainer: ProvidableCompositionLocal<AppContainer> =
    staticCompositionLocalOf { error("No AppContainer provided") }
