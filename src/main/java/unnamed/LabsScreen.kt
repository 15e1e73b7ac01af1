/*
 * The AI Lab ("Experimental features"), written from LabsScreenLambdas and LabsViewModel: the
 * indexing and search switches, the MiniLM document-search and TinyCLIP image-search models and
 * indexes, diagnostics, a benchmark and cache maintenance. Every action goes to the view model
 * through the callback classes the tree holds (SemanticModelInstaller, ImageIndexPauser, ...).
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/** The AI Lab screen (route `ai_lab`). */
@Composable
fun LabsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Nothing here builds the body itself: the title, back icon and body all come from
    // LabsScreenLambdas, and onBack and modifier are passed to ScrollingPage unchanged.
    ScrollingPage(LabsScreenLambdas.experimentalTitle, LabsScreenLambdas.back, onBack, modifier, LabsScreenLambdas.content)
}

/** A page of settings-like content: a top bar with [title] and a back button, over a scrolling column. */
@Composable
internal fun ScrollingPage(
    title: @Composable () -> Unit,
    backIcon: @Composable () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Scaffold's inner padding is applied before verticalScroll, so the scrolling viewport
    // starts below the top bar. The second padding comes after it, so those insets scroll with the
    // content instead of staying fixed. Children are spaced Spacing.medium apart.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                // The back button runs onBack when clicked and draws whatever backIcon composes.
                // The bar sits inside TopBarContainer and takes its colours from topBarColors().
                TopAppBar(
                    title = title,
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes(), content = backIcon)
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.medium, vertical = Spacing.small),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            content = content,
        )
    }
}

/** The lab's body; its view model is made from the container's search engines and stores. */
@Composable
fun LabsScreenContent() {
    // The search engines, stores and transfer manager passed to the view model below are all read
    // from the container held by LocalAppContainer.
    val container = LocalAppContainer.current
    // The factory lambda runs only when the current ViewModelStoreOwner holds no LabsViewModel
    // yet. Later recompositions and configuration changes reuse that instance, so the container
    // values it captured stay in use. The third argument is an empty lambda, so whatever the view
    // model invokes through it does nothing.
    val vm: LabsViewModel = viewModel {
        LabsViewModel(
            container.labsSettings,
            container.storage,
            {},
            container.semanticSearch,
            container.imageSemanticSearch,
            container.transferManager,
        )
    }
    // Collection pauses while the lifecycle is below STARTED, and resumes with the latest state
    // when the screen returns.
    val state by vm.uiState.collectAsStateWithLifecycle()
    // Holds the latest text from the view model. remember keeps it across recompositions but not
    // across a configuration change.
    var message by remember { mutableStateOf<String?>(null) }
    // The effect is keyed on vm, so one collector runs per view model and is cancelled when this
    // content leaves composition. Each emission replaces the previous text, and nothing here
    // resets it to null.
    LaunchedEffect(vm) { vm.messages.collect { message = it } }
    val settings = state.settings
    // idle gates the buttons that start work. Pause, cancel and refresh take no enabled flag and
    // stay usable while the view model reports busy.
    val idle = !state.busy

    LabSection(LabsScreenLambdas.tuneTile, "Search and indexing") {
        // Each switch shows the stored setting and hands the new value to the view model. The
        // switch moves only once the state flow carries the change back.
        LabSwitch("File content indexing", "Read document text so search can match inside files.", settings.indexingEnabled, vm::setIndexingEnabled)
        // labelOf gives "Names" for SearchMode.NAME and "Names and content" for any other entry.
        ConnectedToggleGroup(
            items = SearchMode.entries,
            selected = settings.searchMode,
            onSelect = vm::setSearchMode,
            labelOf = { if (it == SearchMode.NAME) "Names" else "Names and content" },
            equalWidth = true,
        )
    }
    LabSection(LabsScreenLambdas.settingsTile, "Natural-language document search") {
        LabSwitch("Semantic search", "MiniLM embeddings of file descriptions, made on this device.", settings.semanticSearchEnabled, vm::setSemanticEnabled)
        LabSwitch("Index in the background", "Keep the semantic index current while Fylo runs.", settings.semanticBackground, vm::setSemanticBackground)
        // remember(vm) builds each callback object once per view model, so recomposition passes
        // the same instance instead of a new one. Deleting the model goes straight to
        // container.semanticSearch, while deleting the index uses the bound reference
        // vm::clearSearchIndex.
        ModelControls(
            download = state.semanticDownload,
            index = state.semanticState,
            enabled = idle,
            onInstall = remember(vm) { SemanticModelInstaller(vm) },
            onPause = remember(vm) { SemanticModelPauser(vm) },
            onCancel = remember(vm) { SemanticModelCanceller(vm) },
            onVerify = remember(vm) { SemanticModelVerifier(vm) },
            onDeleteModel = remember(vm) { DeleteModelFilesAction(container.semanticSearch) },
            onPauseIndex = remember(vm) { SemanticIndexPauser(vm) },
            onResumeIndex = remember(vm) { SemanticIndexResumer(vm) },
            onRebuildIndex = remember(vm) { SemanticIndexRebuilder(vm) },
            onDeleteIndex = vm::clearSearchIndex,
        )
    }
    LabSection(LabsScreenLambdas.speedTile, "Natural-language image search") {
        LabSwitch("Image search", "TinyCLIP embeddings of your photos, made on this device.", settings.imageSearchEnabled, vm::setImageSearchEnabled)
        LabSwitch("Index new images", "Embed images as they appear.", settings.imageIndexing, vm::setImageIndexing)
        // These are the same controls as for the document model, but both delete actions take
        // container.imageSemanticSearch directly rather than going through the view model.
        ModelControls(
            download = state.imageDownload,
            index = state.imageState,
            enabled = idle,
            onInstall = remember(vm) { ImageModelInstaller(vm) },
            onPause = remember(vm) { ImageModelPauser(vm) },
            onCancel = remember(vm) { ImageModelCanceller(vm) },
            onVerify = remember(vm) { ImageModelVerifier(vm) },
            onDeleteModel = remember(vm) { ModelDeleteFilesAction(container.imageSemanticSearch) },
            onPauseIndex = remember(vm) { ImageIndexPauser(vm) },
            onResumeIndex = remember(vm) { ImageIndexResumer(vm) },
            onRebuildIndex = remember(vm) { ImageIndexRebuilder(vm) },
            onDeleteIndex = remember(vm) { ModelDeleteIndexAction(container.imageSemanticSearch) },
        )
    }
    LabSection(LabsScreenLambdas.speedTile, "Performance") {
        // labelOf lowercases the enum name, turns underscores into spaces and capitalises the
        // first letter. HIGH_PERFORMANCE becomes "High performance" and BATTERY_SAVER becomes
        // "Battery saver".
        ConnectedToggleGroup(
            items = LabsPerformanceProfile.entries,
            selected = settings.performanceProfile,
            onSelect = remember(vm) { PerformanceProfileSetter(vm) },
            labelOf = { it.name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase) },
            equalWidth = true,
        )
        // From here on, each switch's onChange is a remembered setter object, one per view model,
        // used as a (Boolean) -> Unit.
        LabSwitch("Performance overlay", "Show frame rate, CPU, heap and queued tasks over every screen.", settings.performanceOverlay, remember(vm) { PerformanceOverlaySetter(vm) })
        LabSwitch("Prefer high refresh rate", "Ask for the display's highest refresh rate.", settings.preferHighRefreshRate, remember(vm) { HighRefreshRateSetter(vm) })
        LabSwitch("Advanced caching", "Keep more folder listings and thumbnails in memory.", settings.advancedCaching, remember(vm) { AdvancedCachingSetter(vm) })
        LabSwitch("Preload on launch", "Warm the indexes when Fylo starts.", settings.preloadOnLaunch, remember(vm) { PreloadOnLaunchSetter(vm) })
        LabSwitch("Local AI search by default", "Start searches in natural-language mode.", settings.localAiSearchByDefault, remember(vm) { LocalAiSearchDefaultSetter(vm) })
    }
    LabSection(LabsScreenLambdas.dnsTile, "Diagnostics") {
        val diagnostics = state.diagnostics
        // diagnostics stays null until the view model supplies it. Until then
        // LabsScreenLambdas.diagnosticsText is shown.
        if (diagnostics == null) {
            LabsScreenLambdas.diagnosticsText()
        } else {
            // Disk cache bytes are integer-divided by 1024, so 1536 bytes reads as 1 KB and
            // anything under 1024 reads as 0 KB. The transfer count comes from
            // state.activeTransfers, not from the diagnostics object.
            Text(
                "${diagnostics.indexedFileCount} indexed files · ${diagnostics.cachedEntryCount} cached listings · " +
                    "${diagnostics.recentCount} recents · ${diagnostics.diskCacheBytes / 1024} KB disk cache · " +
                    "${state.activeTransfers} active transfers",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Refresh has no enabled flag and works while busy. Clearing the derived cache and warming
        // the indexes wait until idle.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
            OutlinedButton(onClick = remember(vm) { DiagnosticsRefresher(vm) }, shapes = ButtonDefaults.shapes(), content = LabsScreenLambdas.refreshButton)
            OutlinedButton(onClick = remember(vm) { DerivedCacheClearer(vm) }, enabled = idle, shapes = ButtonDefaults.shapes(), content = LabsScreenLambdas.clearCacheButton)
            OutlinedButton(onClick = remember(vm) { IndexWarmer(vm) }, enabled = idle, shapes = ButtonDefaults.shapes(), content = LabsScreenLambdas.warmIndexesButton)
        }
    }
    LabSection(LabsScreenLambdas.analyticsTile, "Benchmark") {
        Button(onClick = remember(vm) { BenchmarkRunner(vm) }, enabled = idle, shapes = ButtonDefaults.shapes()) { Text("Run benchmark") }
        // The bar appears for any busy state, not only a running benchmark. It is indeterminate
        // because no progress is passed.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Each result's millis is formatted to one decimal in the default locale. So 12.345 shows
        // as 12.3, or as 12,3 where the comma is the decimal mark.
        state.benchmarkResults.forEach { entry ->
            Text("${entry.label}: ${"%.1f".format(entry.millis)} ms · ${entry.detail}", style = MaterialTheme.typography.bodySmall)
        }
    }
    // Only the latest message is drawn, after all the sections, in the primary colour.
    message?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }
    LabsScreenLambdas.expressiveRow()
    LabsScreenLambdas.regexSearchRow()
    LabsScreenLambdas.databaseInspectorRow()
}

/** One fixed lab feature: its icon, what it is, and a badge saying whether it is on. */
@Composable
fun LabFeatureRow(icon: ImageVector, title: String, detail: String, badge: String, active: Boolean) {
    // The icon has no content description, so accessibility services read only the title, detail
    // and badge. The badge takes the primary colour when active and onSurfaceVariant otherwise.
    ListItem(
        leadingContent = { Icon(icon, contentDescription = null) },
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        trailingContent = {
            Text(
                badge,
                color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        },
    )
}

/**
 * Draws a card in the surfaceContainer colour, with the tile and title in a header row followed by
 * the section's content. The content runs in the Column's scope with small gaps between items.
 */
@Composable
private fun LabSection(tile: @Composable () -> Unit, title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = AppShapes.card, color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(Modifier.fillMaxWidth().padding(Spacing.medium), verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                tile()
                Text(title, style = MaterialTheme.typography.titleMedium)
            }
            content()
        }
    }
}

/**
 * Only the Switch reacts to taps. The ListItem itself is not clickable, so tapping the title or
 * detail does nothing.
 */
@Composable
private fun LabSwitch(title: String, detail: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
    )
}

/**
 * Shows one model's download state and, once the model is installed, its index state, each with
 * the buttons that fit that state. enabled gates the actions that start work; pause and cancel
 * ignore it.
 */
@Composable
private fun ModelControls(
    download: DownloadProgress,
    index: IndexingProgress,
    enabled: Boolean,
    onInstall: () -> Unit,
    onPause: () -> Unit,
    onCancel: () -> Unit,
    onVerify: () -> Unit,
    onDeleteModel: () -> Unit,
    onPauseIndex: () -> Unit,
    onResumeIndex: () -> Unit,
    onRebuildIndex: () -> Unit,
    onDeleteIndex: () -> Unit,
) {
    // download.message is shown when set. Otherwise the phase name is made readable, so
    // NOT_INSTALLED becomes "not installed".
    Text(download.message ?: download.phase.name.lowercase().replace('_', ' '), style = MaterialTheme.typography.bodySmall)
    // A determinate bar drawn from download.fraction appears only while downloading or verifying.
    if (download.phase == DownloadPhase.DOWNLOADING || download.phase == DownloadPhase.VERIFYING) {
        LinearProgressIndicator(progress = { download.fraction }, modifier = Modifier.fillMaxWidth())
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
        when (download.phase) {
            // The install button doubles as resume. In PAUSED it reads "Resume model" and also
            // offers Cancel; NOT_INSTALLED and ERROR read "Get model" and call the same onInstall.
            DownloadPhase.NOT_INSTALLED, DownloadPhase.PAUSED, DownloadPhase.ERROR -> {
                Button(onClick = onInstall, enabled = enabled, shapes = ButtonDefaults.shapes()) {
                    Text(if (download.phase == DownloadPhase.PAUSED) "Resume model" else "Get model")
                }
                if (download.phase == DownloadPhase.PAUSED) {
                    OutlinedButton(onClick = onCancel, shapes = ButtonDefaults.shapes()) { Text("Cancel") }
                }
            }
            DownloadPhase.DOWNLOADING -> {
                OutlinedButton(onClick = onPause, shapes = ButtonDefaults.shapes()) { Text("Pause") }
                OutlinedButton(onClick = onCancel, shapes = ButtonDefaults.shapes()) { Text("Cancel") }
            }
            DownloadPhase.INSTALLED -> {
                OutlinedButton(onClick = onVerify, enabled = enabled, shapes = ButtonDefaults.shapes()) { Text("Verify model") }
                OutlinedButton(onClick = onDeleteModel, enabled = enabled, shapes = ButtonDefaults.shapes()) { Text("Delete model") }
            }
            // VERIFYING and UNSUPPORTED get no buttons, though the bar above still shows during
            // VERIFYING.
            DownloadPhase.VERIFYING, DownloadPhase.UNSUPPORTED -> Unit
        }
    }
    // Index controls exist only for an installed model. In every other phase the index state is
    // not shown.
    if (download.phase == DownloadPhase.INSTALLED) {
        // Without a message, the state name is lowercased, so INDEXING gives "Index: indexing".
        Text(index.message ?: "Index: ${index.state.name.lowercase()}", style = MaterialTheme.typography.bodySmall)
        // The total > 0 check keeps the bar from getting a fraction with a zero denominator. For
        // example, 30 of 120 indexed gives 0.25.
        if (index.state == IndexingState.INDEXING && index.total > 0) {
            LinearProgressIndicator(progress = { index.indexed.toFloat() / index.total }, modifier = Modifier.fillMaxWidth())
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
            // Pause index shows only while indexing and ignores enabled. In any other state the
            // slot shows Update index, which calls onResumeIndex.
            if (index.state == IndexingState.INDEXING) {
                OutlinedButton(onClick = onPauseIndex, shapes = ButtonDefaults.shapes()) { Text("Pause index") }
            } else {
                OutlinedButton(onClick = onResumeIndex, enabled = enabled, shapes = ButtonDefaults.shapes()) { Text("Update index") }
            }
            // Rebuild and Delete index show in every index state but wait for idle.
            OutlinedButton(onClick = onRebuildIndex, enabled = enabled, shapes = ButtonDefaults.shapes()) { Text("Rebuild") }
            OutlinedButton(onClick = onDeleteIndex, enabled = enabled, shapes = ButtonDefaults.shapes()) { Text("Delete index") }
        }
    }
}
