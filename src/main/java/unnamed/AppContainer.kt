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
    val tabRepository: BrowserTabsRepository by lazy { BrowserTabsRepository(this.context) }
    val recycleBin: RecycleBin by lazy { RecycleBin(this.context, mediaStoreSync, tagRepository) }
    /** The automation engine: runs rules (job service) and stores them (rule editor). */
    val fileSearch: AutomationEngine by lazy {
        AutomationEngine(this.context, storage, mediaStoreSync, recycleBin, archiveExtractor, tagRepository, tagRepository)
    }
    val ruleRepository: AutomationEngine get() = fileSearch

    val appScope: kotlinx.coroutines.CoroutineScope by lazy {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default)
    }
    val applicationScope: kotlinx.coroutines.CoroutineScope get() = appScope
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
    /** Hands a list screen's paths to the viewer opened from it. */
    val viewerSession: ViewerSession by lazy { ViewerSession() }

    /** Folder listings, volumes, search index and category lists (the shared file repository). */
    /** Root availability for the restricted-folder screen (browse). */
    val fileIndexer: FileIndexer by lazy { FileIndexer(appScope) }
    val storage: StorageRepository by lazy { StorageRepository(this.context, shizukuManager) }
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
    /** Extracts ZIP, 7z, tar and RAR archives (RAR through junrar when the native decoder is absent). */
    val archiveExtractor: com.elmedor.fylofilemanager.data.fileops.ArchiveExtractor by lazy {
        com.elmedor.fylofilemanager.data.fileops.ArchiveExtractor()
    }
    /** The queue of copy/move/compress/extract jobs; FileTransferService shows their progress. */
    val transferManager: com.elmedor.fylofilemanager.data.transfer.TransferManager by lazy {
        com.elmedor.fylofilemanager.data.transfer.TransferManager(this.context, archiveExtractor, tagRepository)
    }
    val transfers: com.elmedor.fylofilemanager.data.transfer.TransferManager get() = transferManager
    val transferService: com.elmedor.fylofilemanager.data.transfer.TransferManager get() = transferManager
    fun transferQueue(): com.elmedor.fylofilemanager.data.transfer.TransferManager = transferManager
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
    /** The app-private vault: moves in and out, optional encryption, transfer progress. */
    val vault: com.elmedor.fylofilemanager.data.vault.VaultRepository by lazy {
        com.elmedor.fylofilemanager.data.vault.VaultRepository(this.context, mediaStoreSync)
    }
    val vaultRepository: com.elmedor.fylofilemanager.data.vault.VaultRepository get() = vault
    /** Locked paths (lock/unlock), as the lock dialogs call it. */
    val vaultStore: LockRepository get() = lockRepository
    /** The password vault; one instance, since its key lives in memory while unlocked. */
    val advancedVault: AdvancedVault by lazy { AdvancedVault(this.context) }
    val scannerRepository: LocalScannerRepository by lazy { LocalScannerRepository(this.context) }
    /** Kokoro voice generation: its downloadable model pack and the engine that speaks with it. */
    internal val kokoroPack: KokoroModelPack by lazy { KokoroModelPack(this.context, pluginPreferences) }
    internal val voiceGenerator: KokoroTtsEngine by lazy { KokoroTtsEngine(kokoroPack) }
    /** Loads file thumbnails for the file rows and grids. */
    val thumbnailLoader: coil3.ImageLoader by lazy { coil3.ImageLoader(this.context) }
    /** Per-folder colour and emoji. */
    val folderStyles: FolderAppearanceRepository by lazy { FolderAppearanceRepository(this.context) }

    // -- network and on-device AI --
    /** The saved SMB, FTP and WebDAV servers. */
    val serverStore: ServerStore by lazy { ServerStore(this.context) }
    /** Manage on PC: the HTTP server a desktop browser uses, behind Pro. */
    private val pcServer: com.elmedor.fylofilemanager.data.pcserver.PcServerManager by lazy {
        com.elmedor.fylofilemanager.data.pcserver.PcServerManager(this.context, billing.isPro) { file ->
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { file.deleteRecursively() }
        }
    }
    fun pcServerManager(): com.elmedor.fylofilemanager.data.pcserver.PcServerManager = pcServer
    /** The DLNA media server ("share to TV"), behind Pro; locked folders stay hidden from it. */
    val dlnaServerManager: com.elmedor.fylofilemanager.data.dlna.DlnaServerManager by lazy {
        com.elmedor.fylofilemanager.data.dlna.DlnaServerManager(this.context, billing.isPro, lockRepository.lockedPaths) {
            storage.discoverVolumes().map { it.path to it.label }
        }
    }
    /** Phone-to-phone transfer over Wi-Fi Direct. */
    val nearbyTransferManager: NearbyTransferManager by lazy { NearbyTransferManager(this.context) }
    /** The plugin switches; the AI screens also read them as connectionMonitor. */
    val connectionMonitor: PluginSettingsStore get() = pluginPreferences
    private val pluginActivation: FeatureActivation by lazy { FeatureActivation { pluginPreferences.settings.isEnabled(it) } }
    val semanticModelManager: SemanticModelManager by lazy { SemanticModelManager(this.context) }
    fun retrievalModel(): SemanticModelManager = semanticModelManager
    val sentenceEmbedder: MiniLmSentenceEmbedder by lazy { MiniLmSentenceEmbedder(semanticModelManager) }
    val qwenDataPack: VerifiedModelPackManager by lazy { StorageRequirements.qwenLocalPack(this.context) }
    val qwenSmallPack: VerifiedModelPackManager by lazy { StorageRequirements.qwenSmallPack(this.context) }
    fun qwenChatModel(): VerifiedModelPackManager = qwenDataPack
    fun otherChatModel(): VerifiedModelPackManager = qwenSmallPack
    val localModelCatalog: LocalModelCatalog by lazy {
        LocalModelCatalog(
            mapOf(ModelId.QWEN_LOCAL_CHAT to qwenDataPack, ModelId.QWEN_SMALL_CHAT to qwenSmallPack),
        ) { settingsRepository.currentSettings.chatModelId }
    }
    /** Chat with a PDF: retrieval over the attached PDFs and the local model's answers. */
    val chatService: com.elmedor.fylofilemanager.data.chat.PdfRagChatEngine by lazy {
        com.elmedor.fylofilemanager.data.chat.PdfRagChatEngine(
            this.context,
            semanticModelManager,
            sentenceEmbedder,
            localModelCatalog,
            com.elmedor.fylofilemanager.data.chat.LocalLlmRuntimeFactory.create(),
            pluginPreferences,
        )
    }
    fun pdfChatSession(): com.elmedor.fylofilemanager.data.chat.PdfRagChatEngine = chatService
    val realEsrganPack: VerifiedModelPackManager by lazy { StorageRequirements.realEsrganPack(this.context) }
    /** Real-ESRGAN upscaling; the enhancer screen calls it imageEnhancer. */
    val upscaler: RealEsrganEnhancer by lazy { RealEsrganEnhancer(realEsrganPack, pluginPreferences, pluginActivation) }
    val imageEnhancer: RealEsrganEnhancer get() = upscaler
    /** The MobileSAM model pack; its verify and uninstall are reached as integrityVerifier. */
    val integrityVerifier: MobileSamModelManager by lazy { MobileSamModelManager(this.context) }
    val segmenter: MobileSamSegmenter by lazy { MobileSamSegmenter(integrityVerifier, pluginPreferences, pluginActivation) }
    /** The portrait segmentation model and the cutout that runs it. */
    val modelRouter: PortraitSegmentationModelManager by lazy { PortraitSegmentationModelManager(this.context) }
    val backgroundRemover: PortraitBackgroundRemover by lazy { PortraitBackgroundRemover(modelRouter) }
    /** The Whisper voice packs (tiny for voice search, small for transcripts). */
    val thumbnailer: ModelPackManager by lazy { ModelPackManager(this.context, pluginPreferences, ModelPackVariant.TINY) }
    val smallThumbnailer: ModelPackManager by lazy { ModelPackManager(this.context, pluginPreferences, ModelPackVariant.SMALL) }
    /** Whisper Small transcription (audio to text) and its model pack. */
    val whisperTranscriber: WhisperTranscriber by lazy { WhisperTranscriber(smallThumbnailer) }
    fun transcriber(): WhisperTranscriber = whisperTranscriber
    fun whisperModel(): ModelPackManager = smallThumbnailer
    val tinyClipModelManager: TinyClipModelManager by lazy { TinyClipModelManager(this.context) }
    /** Voice search: a short spoken query transcribed on the device with Whisper Tiny. */
    val voiceSearch: com.elmedor.fylofilemanager.data.audio.WhisperVoiceSearchEngine by lazy {
        com.elmedor.fylofilemanager.data.audio.WhisperVoiceSearchEngine(this.context, thumbnailer, WhisperTranscriber(thumbnailer), pluginPreferences, pluginActivation)
    }
    /** The AI Lab switches (indexing, semantic and image search). */
    /** Google Drive authorization (Play services); the cloud screen reads it as driveAuth. */
    val driveRepository: GoogleDriveRepository by lazy { GoogleDriveRepository(this.context) }
    val driveAuth: GoogleDriveRepository get() = driveRepository
    /** Dropbox sign-in; MainActivity hands the OAuth redirect to its completeAuthorization. */
    internal val dropbox: DropboxRepository by lazy { DropboxRepository(this.context, DropboxApi()) }
    val labsSettings: SettingsHolder by lazy { SettingsHolder(this.context) }
    /** Natural-language document search (MiniLM) and image search (TinyCLIP), used by search and the AI Lab. */
    val semanticSearch: SemanticSearchEngine by lazy {
        SemanticSearchEngine(this.context, semanticModelManager, sentenceEmbedder, storage, DocumentSearcher(), labsSettings)
    }
    val imageSemanticSearch: ImageSemanticSearchEngine by lazy {
        ImageSemanticSearchEngine(this.context, tinyClipModelManager, storage, labsSettings, pluginPreferences)
    }

    // The browser screen's selection flag, hidden paths and file type inspector
    val selection: SelectionState by lazy { SelectionState() }
    val hiddenFiles: HiddenFilesRepository by lazy { HiddenFilesRepository(this.context) }
    val fileInspector: FileInspector by lazy { FileInspector() }
}

val LocalAppContainer: ProvidableCompositionLocal<AppContainer> =
    staticCompositionLocalOf { error("No AppContainer provided") }
