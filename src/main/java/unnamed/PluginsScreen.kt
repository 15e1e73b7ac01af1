/*
 * The plugin catalogue, its settings list and one plugin's detail page, written from the parts the
 * tree holds: PluginScreenComposables (titles, icons, the notice and progress items),
 * PluginSettingsContent and PluginListItemContent (the switch rows), and the model-pack action
 * classes (install or resume, pause, cancel, recheck, verify, delete) for each manager.
 */
package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Route of the screen a plugin's feature opens in, or null when it has none of its own. */
fun pluginFeatureRoute(id: ModelId): String? = when (id) {
    // Several models share one route, so the detail page's Open button reaches the same screen for
    // each of them. Any id that is not listed gives null, and then no Open button is shown.
    ModelId.QWEN_LOCAL_CHAT, ModelId.QWEN_SMALL_CHAT -> "pdf_chat"
    ModelId.REAL_ESRGAN, ModelId.REAL_CUGAN, ModelId.GFPGAN, ModelId.CODEFORMER -> "image_enhancer"
    ModelId.MOBILE_SAM, ModelId.FAST_SAM -> "object_cutout"
    ModelId.BIREFNET -> "portrait_cutout"
    ModelId.GOOGLE_DRIVE -> "google_drive"
    // These two go through toolRoute, so they open on the same routes the Tools grid uses.
    ModelId.NAS_COMPANION -> toolRoute(Tool.NETWORK)
    ModelId.YARA_SCANNER, ModelId.CLAMAV_SCANNER -> "risk_scanner"
    ModelId.KOKORO_TTS -> toolRoute(Tool.VOICE_GENERATOR)
    else -> null
}

/** The catalogue: every plugin as a card; a tap opens its detail page. */
@Composable
fun PluginsScreen(
    onBack: () -> Unit,
    onPluginClick: (ModelId) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Catalogue order is card order. pillShape rounds the first card at the top and the last at
    // the bottom, so the cards read as one group.
    val plugins = FeatureCatalog.catalog
    PluginScaffold(
        title = PluginScreenComposables.getPluginsTitle(),
        backIcon = PluginScreenComposables.getBackIconPrimary(),
        onBack = onBack,
        actions = {
            IconButton(onClick = onOpenSettings, shapes = IconButtonDefaults.shapes()) {
                PluginScreenComposables.getPluginSettingsIcon()()
            }
        },
        modifier = modifier,
    ) {
        // A placeholder item comes before the cards. Cards are keyed by the id's value, so each
        // card keeps its item state when the list changes.
        item(content = PluginScreenComposables.getListItemPlaceholder())
        itemsIndexed(plugins, key = { _, plugin -> plugin.id.value }) { index, plugin ->
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { onPluginClick(plugin.id) },
                shape = pillShape(index, plugins.size),
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                // The supporting line shows the plugin's runtime status, cut to two lines.
                ListItem(
                    headlineContent = { Text(plugin.title) },
                    supportingContent = { Text(plugin.runtimeStatus.message, maxLines = 2) },
                    leadingContent = PluginScreenComposables.getPluginCardLayout(),
                )
            }
        }
    }
}

/** The switch rows of every replacement handler, the parallel-download switch and the default upscale. */
@Composable
fun PluginSettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val container = LocalAppContainer.current
    // Collected with lifecycle awareness, so the flows are not read while the screen is below the
    // started state.
    val pluginStates = container.pluginPreferences.settingsState.collectAsStateWithLifecycle()
    // isPro opens the gate. Without it, a plugin whose feature flag is set cannot be toggled.
    val gateOpen = container.billing.isPro.collectAsStateWithLifecycle()
    // Only catalogue entries that can be toggled get a switch row.
    val plugins = FeatureCatalog.catalog.filter { it.canToggle() }
    PluginScaffold(
        title = PluginScreenComposables.getPluginSettingsTitle(),
        backIcon = PluginScreenComposables.getBackButtonIcon(),
        onBack = onBack,
        modifier = modifier,
    ) {
        // The same filtered list is passed both as the rows and as the group, so the pill shapes
        // span every switch row. The State objects are passed rather than their values, so each
        // row reads the current settings when it recomposes.
        val rows = PluginListItemContent(plugins, container, plugins, pluginStates, gateOpen)
        items(plugins.size) { index -> rows.ItemContent(this, index) }
        // The switch handler is remembered per container, so recomposition does not rebuild it;
        // checked follows the stored setting.
        item {
            ListItem(
                headlineContent = { Text("Parallel model downloads") },
                supportingContent = { Text("Fetch a pack's files at the same time.") },
                trailingContent = {
                    Switch(
                        checked = pluginStates.value.parallelDownloads,
                        onCheckedChange = remember(container) { ParallelDownloadsToggle(container.pluginPreferences) },
                    )
                },
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
                Text("Default Real-ESRGAN scale", style = MaterialTheme.typography.titleSmall)
                // The setter is remembered per container, like the parallel-download handler; the
                // selector shows the stored default scale.
                UpscaleScaleSelector(
                    pluginStates.value.defaultScale,
                    remember(container) { RealEsrganScaleSetter(container.pluginPreferences) },
                    showLabels = true,
                )
            }
        }
    }
}

/**
 * One plugin: what it is, where its model comes from, its switch, its model pack with the pack
 * actions, and a button into the feature once it can run.
 */
@Composable
fun PluginDetailScreen(
    pluginId: String,
    onBack: () -> Unit,
    onOpenFeature: (String) -> Unit,
    onOpenAiLab: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val container = LocalAppContainer.current
    // pluginId may be an enum constant's name or its value. An unknown id gives a null plugin, and
    // the page shows only the placeholder.
    val plugin = ModelId.entries.firstOrNull { it.name == pluginId || it.value == pluginId }?.let(FeatureCatalog::entryFor)
    val pluginStates = container.pluginPreferences.settingsState.collectAsStateWithLifecycle()
    val isPro by container.billing.isPro.collectAsStateWithLifecycle()
    // Built once per plugin. It is null for a plugin whose id has no pack manager in packControls.
    val pack = remember(plugin) { plugin?.let { packControls(container, it.id) } }
    // Without a pack, a remembered flow holding null is collected instead. collectAsState then
    // runs on every composition either way, and the state stays null.
    val packState = (pack?.state ?: remember { MutableStateFlow<DownloadState?>(null) }).collectAsState()
    // verify and delete suspend, so the click handlers launch them in this scope.
    val scope = rememberCoroutineScope()
    PluginScaffold(
        title = { Text(plugin?.title ?: "Plugin", maxLines = 1) },
        backIcon = PluginScreenComposables.getBackIconAlternate(),
        onBack = onBack,
        modifier = modifier,
    ) {
        // Returning from the list builder ends it early, leaving only the placeholder.
        if (plugin == null) {
            item(content = PluginScreenComposables.getListItemPlaceholder())
            return@PluginScaffold
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
                Text(plugin.detail, style = MaterialTheme.typography.bodyLarge)
                Text(plugin.runtimeStatus.message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Text(plugin.warning, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(plugin.privacy, style = MaterialTheme.typography.bodySmall)
                // The version is cut to its first 12 characters.
                Text("${plugin.upstreamName} · ${plugin.license} · ${plugin.version.take(12)}", style = MaterialTheme.typography.labelSmall)
            }
        }
        // The switch card is shown only for plugins that can be toggled at all.
        if (plugin.canToggle()) {
            item {
                val enabled = pluginStates.value.isEnabled(plugin.action)
                // Pro features stay behind the entitlement check: without it the switch is off.
                val gated = !isPro && FeatureFlags.isEnabled(plugin.action)
                Surface(shape = AppShapes.card, color = MaterialTheme.colorScheme.surfaceContainer) {
                    // The switch is usable only when the plugin is supported on this device and
                    // not gated; gated is passed on as well.
                    PluginSettingsContent(enabled, plugin.isSupported && !gated, container, plugin, gated).composeContent()
                }
            }
        }
        val state = packState.value
        // The pack card appears only once the pack's state flow holds a value.
        if (pack != null && state != null) {
            // Each click launches the suspend call in the screen's scope. A pack whose delete is
            // null shows no Delete button.
            item { PackCard(plugin, state, pack, onVerify = { scope.launch { pack.verify() } }, onDelete = pack.delete?.let { delete -> { scope.launch { delete() } } }) }
            // While the pack is downloading or verifying, one extra item follows the card.
            if (state.status == DownloadStatus.DOWNLOADING || state.status == DownloadStatus.VERIFYING) {
                item(content = PluginScreenComposables.getSpacerBox())
            }
        }
        // Only the image-search plugin gets the button into the AI lab.
        if (plugin.id == ModelId.TINYCLIP_IMAGE_SEARCH) {
            item {
                Button(onClick = onOpenAiLab, shapes = ButtonDefaults.shapes(), content = PluginScreenComposables.getAiIndexingDialogContent())
            }
        }
        // Examples: a chat model, whose route is pdf_chat, shows Open only once its pack state is
        // INSTALLED. A plugin with no pack shows it when its entry point is OPEN_FEATURE. A null
        // route never shows it.
        val route = pluginFeatureRoute(plugin.id)
        // A built-in feature opens as it is; a pack's feature once the pack is installed.
        if (route != null && (state?.status == DownloadStatus.INSTALLED || (pack == null && plugin.entryPoint == FeatureEntryPoint.OPEN_FEATURE))) {
            item {
                Button(onClick = { onOpenFeature(route) }, shapes = ButtonDefaults.shapes()) { Text("Open ${plugin.title}") }
            }
        }
    }
}

/** A notice at the top of the catalogue: plugins are optional and download only when asked. */
@Composable
fun ConfigurationNotice() {
    Surface(shape = AppShapes.card, color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(
            "Plugins are optional. Each one downloads its pinned, verified model only when you install it, and runs on this device.",
            modifier = Modifier.padding(Spacing.medium),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun PackCard(
    plugin: PluginDefinition,
    state: DownloadState,
    pack: PackControls,
    onVerify: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    Surface(shape = AppShapes.card, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Column(Modifier.fillMaxWidth().padding(Spacing.medium), verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
            Text("Model pack", style = MaterialTheme.typography.titleSmall)
            // Bytes are summed, then divided by 1,048,576, and the integer division rounds down.
            // For example, 1,600,000,000 bytes shows as 1525 MB.
            val megabytes = plugin.artifacts.sumOf { it.bytes } / 1_048_576L
            Text("${plugin.artifacts.size} file(s), $megabytes MB", style = MaterialTheme.typography.labelMedium)
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                // The status alone chooses the buttons, so a new DownloadStatus constant has to
                // get a branch here.
                when (state.status) {
                    // NOT_INSTALLED and ERROR read Install, PAUSED reads Resume, and all three
                    // call the same install action.
                    DownloadStatus.NOT_INSTALLED, DownloadStatus.PAUSED, DownloadStatus.ERROR -> {
                        Button(onClick = pack.install, shapes = ButtonDefaults.shapes()) {
                            Text(if (state.status == DownloadStatus.PAUSED) "Resume" else "Install")
                        }
                        // Cancel appears only once some bytes exist, for example for a paused or
                        // failed download, not before a first install.
                        if (state.bytesDownloaded > 0L) {
                            OutlinedButton(onClick = pack.cancel, shapes = ButtonDefaults.shapes()) { Text("Cancel") }
                        }
                    }
                    DownloadStatus.DOWNLOADING -> {
                        OutlinedButton(onClick = pack.pause, shapes = ButtonDefaults.shapes()) { Text("Pause") }
                        OutlinedButton(onClick = pack.cancel, shapes = ButtonDefaults.shapes()) { Text("Cancel") }
                    }
                    // An installed pack offers Verify, and offers Delete only when its manager
                    // supplies one.
                    DownloadStatus.INSTALLED -> {
                        OutlinedButton(onClick = onVerify, shapes = ButtonDefaults.shapes()) { Text("Verify") }
                        if (onDelete != null) {
                            OutlinedButton(onClick = onDelete, shapes = ButtonDefaults.shapes()) { Text("Delete") }
                        }
                    }
                    // A blocked pack only offers a recheck of its requirements.
                    DownloadStatus.BLOCKED -> OutlinedButton(
                        onClick = pack.refresh,
                        shapes = ButtonDefaults.shapes(),
                        content = PluginScreenComposables.getRecheckRequirementsContent(),
                    )
                    // While verifying, no buttons are shown, so no second action can start.
                    DownloadStatus.VERIFYING -> Unit
                }
            }
        }
    }
}

@Composable
private fun PluginScaffold(
    title: @Composable () -> Unit,
    backIcon: @Composable () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    // The shared frame of the three plugin pages: a top bar with the back button and optional
    // actions, above one lazy list. The list is padded by the scaffold's insets so that its
    // content clears the bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = title,
                    navigationIcon = { IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes(), content = backIcon) },
                    actions = actions,
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = Spacing.medium, vertical = Spacing.small),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
            content = content,
        )
    }
}

/** What the detail page can do with one plugin's model pack. */
private class PackControls(
    val state: StateFlow<DownloadState?>,
    val install: () -> Unit,
    val pause: () -> Unit,
    val cancel: () -> Unit,
    val refresh: () -> Unit,
    val verify: suspend () -> Unit,
    val delete: (suspend () -> Unit)?,
)

/** The pack manager behind a plugin, through the action classes each manager has. */
private fun packControls(container: AppContainer, id: ModelId): PackControls? = when (id) {
    /**
     * Each branch adapts one manager to PackControls. State, install, pause, cancel and refresh
     * come from that manager's own action classes; verify and delete are routines called with the
     * container.
     */
    ModelId.QWEN_LOCAL_CHAT -> container.qwenDataPack.let {
        PackControls(
            it.state, VerifiedPackInstallOrResumeAction(it), VerifiedPackPauseAction(it),
            VerifiedPackCancelDownloadAction(it), VerifiedPackRefreshGateAction(it),
            { verifyDataPackFiles(container) }, { uninstallDataPack(container) },
        )
    }
    /**
     * Delete resets the chat runtime before the pack is uninstalled.
     */
    ModelId.QWEN_SMALL_CHAT -> container.qwenSmallPack.let {
        PackControls(
            it.state, VerifiedPackInstallOrResumeActionB(it), VerifiedPackPauseActionB(it),
            VerifiedPackCancelDownloadActionB(it), VerifiedPackRefreshGateActionB(it),
            { verifySmallPackFiles(container) }, { container.chatService.resetRuntimeAfterStop(); it.uninstall() },
        )
    }
    /**
     * This branch reuses the local chat pack's install action class but has its own pause, cancel
     * and refresh classes. Delete resets the upscaler before uninstalling.
     */
    ModelId.REAL_ESRGAN -> container.realEsrganPack.let {
        PackControls(
            it.state, VerifiedPackInstallOrResumeAction(it), VerifiedPackPauseActionC(it),
            VerifiedPackCancelDownloadActionC(it), VerifiedPackRefreshGateActionC(it),
            { ModelPrepareCoroutine(container).invoke() }, { container.upscaler.reset(); it.uninstall() },
        )
    }
    /**
     * The MOBILE_SAM pack is driven through container.integrityVerifier and the Core action
     * classes.
     */
    ModelId.MOBILE_SAM -> container.integrityVerifier.let {
        PackControls(
            it.state, CoreInstallOrResumeAction(it), CorePauseAction(it), CoreCancelDownloadAction(it),
            CoreRefreshGateAction(it), { MobileSamToggleCoroutine(container).invoke() },
            { MobileSamDisableCoroutine(container).invoke() },
        )
    }
    /**
     * The Whisper managers expose downloadState rather than state; ids without a branch get null
     * and no pack card.
     */
    ModelId.WHISPER_TINY -> container.thumbnailer.let {
        PackControls(
            it.downloadState, ModelPackInstallOrResumeAction(it), ModelPackPauseAction(it),
            ModelPackCancelDownloadAction(it), ModelPackRefreshGateAction(it), { reverifyWhisperTiny(container) },
            { disableWhisperTinyAndInstall(container) },
        )
    }
    ModelId.WHISPER_SMALL -> container.smallThumbnailer.let {
        PackControls(
            it.downloadState, ModelPackInstallOrResumeAltAction(it), ModelPackPauseAltAction(it),
            ModelPackCancelDownloadAltAction(it), ModelPackRefreshGateAltAction(it), { ClearDataCoroutine(container).invoke() },
            { ClearDataAltCoroutine(container).invoke() },
        )
    }
    else -> null
}
