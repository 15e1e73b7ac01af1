/*
 * Builds two Compose screens that read a document the user picks, on the device: a risk scanner
 * that runs scans through a coordinator and a repository, and a metadata inspector that shows what
 * MetadataInspector returns. Both screens pass their own list items to InspectionScaffold. It
 * draws a hero card, a file-pick button, a progress row while work runs and an error card, then
 * appends the caller's items. Each screen keeps its progress, outcome and error in remembered
 * state and runs work in a coroutine from rememberCoroutineScope, holding the Job so that a new
 * pick or leaving the screen cancels it. The scanner screen also collects repository state to gate
 * picking on consent and to show its settings cards. Smaller private composables and the
 * formatBytes and findingColors helpers draw the cards.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)

package unnamed

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.ManageSearch
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.toShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Scanner screen. Picking a file is possible only while consent is on and no catalog change is
 * running. Each pick cancels the previous scan and resets the shown outcome. When a scan ends
 * without being cancelled, exactly one of result, skipped or errorMessage is set. Consent,
 * cadence, catalog and scan-memory changes are sent to the repository. The screen redraws only
 * when uiState emits the stored values.
 */
@Composable
internal fun LocalRiskScannerScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scanner = LocalAppContainer.current.scannerRepository
    // Before the repository's flow first emits, the screen renders from a default ScannerState, so
    // settings.enabled comes from that default. Collection pauses while the lifecycle is below
    // started.
    val uiState by scanner.state.collectAsStateWithLifecycle(initialValue = ScannerState())
    // Keyed on context and scanner, so a new coordinator is built only if either one changes;
    // otherwise every scan uses the same instance.
    val coordinator = remember(context, scanner) { LocalScanCoordinator(context, scanner) }
    val scope = rememberCoroutineScope()
    // result and skipped hold the last scan's outcome. They are cleared together on each new scan,
    // on each consent toggle and after each successful catalog import or removal, so an old
    // outcome does not outlive those actions.
    var result by remember { mutableStateOf<ScanReport?>(null) }
    var skipped by remember { mutableStateOf<ScanOutcome.Skipped?>(null) }
    // Kept after the scan ends so that the skipped card's "Scan again" can rescan the same
    // document with force.
    var selectedUri by remember { mutableStateOf<Uri?>(null) }
    var isScanning by remember { mutableStateOf(false) }
    var catalogBusy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The Job is held in state so that the finally block and the cancel button can tell whether a
    // coroutine is still the current scan.
    var scanJob by remember { mutableStateOf<Job?>(null) }
    // Reset to ALL on every new scan, so a fresh report starts with every finding visible.
    var filter by remember { mutableStateOf(FindingFilter.ALL) }

    // Keyed on Unit, so the effect is set up once. Its dispose step cancels a scan that is still
    // running when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { scanJob?.cancel() }
    }

    // Cancels any running scan and scans [uri]; [force] rescans a version that was already checked.
    fun startScan(uri: Uri, force: Boolean = false) {
        // The old job is cancelled before scanJob is replaced. When the old coroutine's finally
        // later runs, it finds a different scanJob and leaves isScanning alone, so the new scan's
        // progress row stays visible.
        scanJob?.cancel()
        selectedUri = uri
        result = null
        skipped = null
        errorMessage = null
        isScanning = true
        filter = FindingFilter.ALL
        scanJob = scope.launch {
            try {
                // ConsentRequired is reported through errorMessage, the same card that shows
                // failures, while a completed scan and a skipped one each get their own card
                // below.
                when (val outcome = coordinator.scan(uri, force)) {
                    is ScanOutcome.Completed -> result = outcome.report
                    is ScanOutcome.Skipped -> skipped = outcome
                    ScanOutcome.ConsentRequired -> errorMessage =
                        "Enable the local scanner before choosing a file."
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled scan is not reported as an error and its
                // cancellation completes; without this the Throwable catch below would swallow it.
                throw e
            } catch (t: Throwable) {
                // A failure with no message still gets fixed text, so the error card is never
                // blank after a scan throws.
                errorMessage = t.message ?: "The selected file could not be inspected."
            } finally {
                // While this scan is still the current one, the progress state is cleared on
                // completion, on error and on cancellation alike.
                if (scanJob == coroutineContext[Job]) isScanning = false
            }
        }
    }

    // The picker returns null when the user backs out. Nothing changes then, and any earlier
    // result stays on screen.
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            startScan(uri)
        }
    }
    // Catalog imports use a separate picker. They are not tracked by scanJob, so the Cancel button
    // does not stop them. catalogBusy instead disables file picking and the catalog buttons until
    // the import ends.
    val catalogLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before launching so the controls stay disabled for the whole import, including its
        // first moments.
        catalogBusy = true
        errorMessage = null
        scope.launch {
            try {
                scanner.importSignatureCatalog(uri)
                // Cleared only after a successful import, so no report made under the earlier
                // catalog stays on screen. If the import fails, the old outcome is kept.
                result = null
                skipped = null
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                errorMessage = t.message
            } finally {
                // Runs on success, failure and cancellation alike, so the catalog controls are
                // enabled again however the import ends.
                catalogBusy = false
            }
        }
    }

    // The label is chosen in order. Disabled consent comes first, then "Choose a file" while no
    // outcome is shown, then "Scan another file". An error alone leaves result and skipped null,
    // so the label still reads "Choose a file". The cancel handler nulls scanJob before the
    // cancelled coroutine's finally runs. That finally then finds no match and leaves isScanning
    // alone, so the handler clears isScanning itself.
    InspectionScaffold(
        title = "Local Risk Scanner",
        subtitle = "Opt in. Inspect locally.",
        supportText = "Fylo scans only a file you choose, applies bounded source rules and optional exact-hash matches, then remembers that exact file version.",
        icon = Icons.Filled.Security,
        filePickActionLabel = if (!uiState.settings.enabled) {
            "Enable scanning first"
        } else if (result == null && skipped == null) {
            "Choose a file"
        } else {
            "Scan another file"
        },
        canPickFile = uiState.settings.enabled && !catalogBusy,
        isInspecting = isScanning,
        inspectionError = errorMessage,
        onBack = onBack,
        onPickFile = { scanLauncher.launch(arrayOf("*/*")) },
        onCancel = {
            scanJob?.cancel()
            scanJob = null
            isScanning = false
        },
        modifier = modifier,
    ) {
        // These items are appended after the scaffold's own hero, pick button, progress row and
        // error card.
        item {
            SafetyNotice(
                "Local inspection",
                "Only files you choose are read, on this device.",
            )
        }
        item {
            // Any toggle, on or off, first cancels the scan and clears the shown outcome, then
            // stores the new consent in the background. The card and the gated controls change
            // only after uiState emits the new settings. scanJob is not nulled here, so the
            // cancelled coroutine's finally still matches it and also clears isScanning.
            ScannerConsentCard(enabled = uiState.settings.enabled) { enabled ->
                scanJob?.cancel()
                isScanning = false
                result = null
                skipped = null
                scope.launch { scanner.setConsent(enabled) }
            }
        }
        // The cadence, catalog and disclaimer cards are offered only while scanning is enabled.
        if (uiState.settings.enabled) {
            item {
                // The chosen policy is stored asynchronously. The selector's highlight follows
                // uiState, so it moves only after the repository emits the new policy.
                ScannerCadenceCard(uiState.settings.rescanPolicy) { policy ->
                    scope.launch { scanner.setCadence(policy) }
                }
            }
            item {
                // Removal follows the same pattern as import: busy flag first, then the outcome
                // cleared only on success and the flag reset in finally. Forgetting scan memory
                // sets no busy flag and shows no error.
                SignatureCatalogCard(
                    state = uiState,
                    isBusy = catalogBusy,
                    onImport = { catalogLauncher.launch(arrayOf("text/plain", "application/octet-stream")) },
                    onClear = {
                        catalogBusy = true
                        errorMessage = null
                        scope.launch {
                            try {
                                scanner.removeSignatureCatalog()
                                result = null
                                skipped = null
                            } catch (e: CancellationException) {
                                throw e
                            } catch (t: Throwable) {
                                errorMessage = t.message
                            } finally {
                                catalogBusy = false
                            }
                        }
                    },
                    onForgetScanMemory = { scope.launch { scanner.clearCompletedVersions() } },
                )
            }
            item {
                SafetyNotice(
                    "Not an antivirus",
                    "A scan reports bounded signals; it never gives a clean verdict.",
                )
            }
        }
        // The rescan goes through startScan with force on the remembered URI. startScan sets
        // selectedUri before launching, so it is present whenever a skipped outcome exists.
        skipped?.let { skippedScan ->
            item {
                SkippedScanCard(skippedScan) {
                    selectedUri?.let { uri -> startScan(uri, force = true) }
                }
            }
        }
        result?.let { report ->
            item { RiskSummary(report) }
            item { ScannerEngineCard(report.steps) }
            // Changing the filter only changes which findings are listed. visibleFindings is
            // recomputed from the unchanged report on the next recomposition.
            item {
                ChoiceSelector(
                    options = FindingFilter.entries,
                    selected = filter,
                    onSelected = { filter = it },
                    label = { it.label },
                    equalWidth = true,
                )
            }
            // Findings below medium are hidden unless every level is shown.
            val visibleFindings = report.findings.filter { finding ->
                filter == FindingFilter.ALL || finding.risk.rank >= RiskLevel.MEDIUM.rank
            }
            // For example, with a filter other than ALL, a report whose findings all rank below
            // MEDIUM shows this placeholder line instead of an empty section.
            if (visibleFindings.isEmpty()) {
                item { Text("No findings match this filter.") }
            } else {
                // Index and count refer to the filtered list, so groupedItemShape places each
                // finding by its position among the visible findings, not in the full report.
                items(visibleFindings.size) { index ->
                    val finding = visibleFindings[index]
                    // Each finding is colored by its own level, while the summary card above uses
                    // the report's highest level.
                    val (container, content) = findingColors(finding.risk)
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = groupedItemShape(index, visibleFindings.size),
                        color = container,
                        contentColor = content,
                    ) {
                        Column(
                            modifier = Modifier.padding(Layout.ItemPadding),
                            verticalArrangement = Arrangement.spacedBy(Layout.LineSpacing),
                        ) {
                            // Turns the enum name into display text, so HIGH becomes "High".
                            // Locale.ROOT keeps the casing the same whatever the device language.
                            Text(
                                finding.risk.name.lowercase(Locale.ROOT)
                                    .replaceFirstChar { char -> char.uppercase(Locale.ROOT) },
                                style = MaterialTheme.typography.labelLargeEmphasized,
                            )
                            Text(finding.title, style = MaterialTheme.typography.titleMediumEmphasized)
                            Text(finding.description, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Summary card colored by the report's highest risk level. Both sizes go through formatBytes, so a
 * null size would print "Unknown size". The hash block appears only when sha256 is present, and
 * the report's disclaimer always closes the card.
 */
@Composable
private fun RiskSummary(report: ScanReport) {
    val (container, content) = findingColors(report.highestRisk)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.Card,
        color = container,
        contentColor = content,
    ) {
        Column(
            modifier = Modifier.padding(Layout.CardPadding),
            verticalArrangement = Arrangement.spacedBy(Layout.TextSpacing),
        ) {
            val level = report.highestRisk.name.lowercase(Locale.ROOT)
                .replaceFirstChar { it.uppercase(Locale.ROOT) }
            Text(report.headline, style = MaterialTheme.typography.titleLargeEmphasized)
            Text("Highest bounded signal: $level", style = MaterialTheme.typography.labelLargeEmphasized)
            // For example, 3 findings, a file of 2_097_152 bytes and 1_048_576 bytes scanned give
            // "3 · 2.0 MB · 1.0 MB scanned".
            Text(
                "${report.findingCount} · ${formatBytes(report.fileSizeBytes)} · " +
                    "${formatBytes(report.scannedBytes)} scanned",
                style = MaterialTheme.typography.bodySmall,
            )
            report.sha256?.let {
                Text("SHA-256", style = MaterialTheme.typography.labelMedium)
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            Text(report.disclaimer, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Notice card shared by both screens, with the title over the body in tertiary colors. It is
 * internal, so other files in the module can use it.
 */
@Composable
internal fun SafetyNotice(
    title: String,
    body: String,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.Card,
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(Layout.CardPadding),
            verticalArrangement = Arrangement.spacedBy(Layout.TextSpacing),
        ) {
            Text(title, style = MaterialTheme.typography.titleMediumEmphasized)
            Text(body, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Cadence picker. The selection goes straight to onSelected, and the highlighted option comes from
 * current, so the highlight reflects the stored policy rather than the last tap.
 */
@Composable
private fun ScannerCadenceCard(
    current: RescanPolicy,
    onSelected: (RescanPolicy) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.Card,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(Layout.CardPadding),
            verticalArrangement = Arrangement.spacedBy(Layout.SectionSpacing),
        ) {
            Text("When the same version is chosen", style = MaterialTheme.typography.titleMediumEmphasized)
            ChoiceSelector(
                options = RescanPolicy.entries,
                selected = current,
                onSelected = onSelected,
                label = { it.label },
                equalWidth = true,
            )
            Text(
                "Changed-only and daily checks use provider identity, size, modification time, and active rule versions. If stable metadata is unavailable, Fylo scans again. No Android background job is scheduled.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Consent card. The colors, both texts and the button styling all follow enabled, with primary
 * colors when on and neutral colors when off.
 */
@Composable
private fun ScannerConsentCard(
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val container = if (enabled) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh
    val content = if (enabled) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.Card,
        color = container,
        contentColor = content,
    ) {
        Column(
            modifier = Modifier.padding(Layout.CardPadding),
            verticalArrangement = Arrangement.spacedBy(Layout.SectionSpacing),
        ) {
            Text(
                if (enabled) "Local scanner enabled" else "Scanning is off by default",
                style = MaterialTheme.typography.titleLargeEmphasized,
            )
            Text(
                if (enabled) {
                    "Only explicit picker selections are scanned. Turning this off stops new scans; it does not alter your files."
                } else {
                    "Enable only if you want Fylo to read explicitly selected files locally. There is no background watcher, upload, quarantine, or clean verdict."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // The button passes the opposite of the current value, so onToggle receives the state
            // being requested, not the current one.
            Button(
                onClick = { onToggle(!enabled) },
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.fillMaxWidth(),
                colors = if (enabled) {
                    ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    )
                } else {
                    ButtonDefaults.buttonColors()
                },
            ) {
                Text(if (enabled) "Turn off local scanning" else "Enable local scanning")
            }
        }
    }
}

/**
 * One grouped row per scan step, in list order, spaced 2.dp apart. Unavailable steps get the lower
 * container and an "Unavailable" label in the variant color, while available ones read "Active" in
 * primary.
 */
@Composable
private fun ScannerEngineCard(steps: List<ScanStep>) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        steps.forEachIndexed { index, step ->
            val container = if (step.available) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.surfaceContainerLow
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = groupedItemShape(index, steps.size),
                color = container,
            ) {
                Column(
                    modifier = Modifier.padding(Layout.ItemPadding),
                    verticalArrangement = Arrangement.spacedBy(Layout.LineSpacing),
                ) {
                    Text(
                        "${if (step.available) "Active" else "Unavailable"} · ${step.title}",
                        color = if (step.available) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLargeEmphasized,
                    )
                    Text(step.detail, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Shows the display name and reason carried by the Skipped outcome, and when that version was last
 * completed. The button only calls onRescan, which the scanner screen wires to a forced scan of
 * the same URI.
 */
@Composable
private fun SkippedScanCard(
    skipped: ScanOutcome.Skipped,
    onRescan: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.Card,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(Layout.CardPadding),
            verticalArrangement = Arrangement.spacedBy(Layout.SectionSpacing),
        ) {
            Text("Already checked: ${skipped.displayName}", style = MaterialTheme.typography.titleMediumEmphasized)
            Text(skipped.reason, style = MaterialTheme.typography.bodyMedium)
            // Date reads lastCompletedMillis as epoch milliseconds. The default date-time format
            // of the device locale renders it in the device's time zone.
            Text(
                "Last completed " +
                    DateFormat.getDateTimeInstance().format(Date(skipped.lastCompletedMillis)),
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = onRescan,
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Scan again")
            }
        }
    }
}

/**
 * Catalog card. "Import" becomes "Replace" once a catalog is installed, and "Remove" appears only
 * then. The forget button appears only when at least one scanned version is remembered. Every
 * button here is disabled while isBusy is true.
 */
@Composable
private fun SignatureCatalogCard(
    state: ScannerState,
    isBusy: Boolean,
    onImport: () -> Unit,
    onClear: () -> Unit,
    onForgetScanMemory: () -> Unit,
) {
    val catalog = state.catalog
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.Card,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(Layout.CardPadding),
            verticalArrangement = Arrangement.spacedBy(Layout.SectionSpacing),
        ) {
            Text("Exact-hash catalog", style = MaterialTheme.typography.titleMediumEmphasized)
            Text(
                if (catalog.installed) {
                    "${catalog.ruleCount} SHA-256 signatures installed in private no-backup storage. Catalog trust and updates remain your responsibility."
                } else {
                    "Optional UTF-8 format: one SHA-256 value and an optional label per line. Maximum 10,000 rules / 1 MiB. This is not a YARA or ClamAV ruleset."
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Layout.SectionSpacing),
            ) {
                Button(
                    onClick = onImport,
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.weight(1f),
                    enabled = !isBusy,
                ) {
                    Text(if (catalog.installed) "Replace" else "Import")
                }
                if (catalog.installed) {
                    Button(
                        onClick = onClear,
                        shapes = ButtonDefaults.shapes(),
                        modifier = Modifier.weight(1f),
                        enabled = !isBusy,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ),
                    ) {
                        Text("Remove")
                    }
                }
            }
            // With a count of zero the button is hidden, so its label never offers to forget 0
            // versions.
            if (state.scannedVersionCount > 0) {
                Button(
                    onClick = onForgetScanMemory,
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isBusy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                ) {
                    Text("Forget ${state.scannedVersionCount} scanned versions")
                }
            }
        }
    }
}

/**
 * Layout shared by both screens: a top bar with a back button over one lazy list. The list holds,
 * in order, the hero, the pick button, a progress row while isInspecting, an error card when
 * inspectionError is set, and then the caller's content. The pick button works only when
 * canPickFile is true and nothing is being inspected. A null onCancel hides the Cancel button; the
 * metadata screen passes none.
 */
@Composable
private fun InspectionScaffold(
    title: String,
    subtitle: String,
    supportText: String,
    icon: ImageVector,
    filePickActionLabel: String,
    canPickFile: Boolean = true,
    isInspecting: Boolean,
    inspectionError: String?,
    onBack: () -> Unit,
    onPickFile: () -> Unit,
    onCancel: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: LazyListScope.() -> Unit,
) {
    // The scaffold's top and bottom insets are added to the list's content padding. The first item
    // therefore starts below the bar, while the list still fills the whole screen as it scrolls.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text(title, style = MaterialTheme.typography.titleLargeEmphasized) },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Layout.CardPadding,
                top = padding.calculateTopPadding() + Layout.SectionSpacing,
                end = Layout.CardPadding,
                bottom = padding.calculateBottomPadding() + Layout.BottomSpacing,
            ),
            verticalArrangement = Arrangement.spacedBy(Layout.ItemPadding),
        ) {
            item { InspectionHero(subtitle, supportText, icon) }
            item {
                // Both conditions must hold, so a caller that passes canPickFile = true still
                // cannot start a second pick while one is running.
                Button(
                    onClick = onPickFile,
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canPickFile && !isInspecting,
                ) {
                    Icon(Icons.Filled.FileOpen, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(ButtonDefaults.IconSpacing))
                    Text(filePickActionLabel)
                }
            }
            if (isInspecting) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(Layout.TextSpacing)) {
                        LinearWavyProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(
                            "Reading the selected document locally…",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Cancel is offered only inside the progress row, so it disappears as soon
                        // as the caller clears isInspecting.
                        if (onCancel != null) {
                            Button(
                                onClick = onCancel,
                                shapes = ButtonDefaults.shapes(),
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                                    contentColor = MaterialTheme.colorScheme.onSurface,
                                ),
                            ) {
                                Text("Cancel")
                            }
                        }
                    }
                }
            }
            // The error card is shown whenever inspectionError is set, independently of the
            // progress row, so both can appear together.
            inspectionError?.let { error ->
                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = AppShapes.Card,
                        color = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ) {
                        Text(
                            error,
                            modifier = Modifier.padding(Layout.CardPadding),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // Caller items come last, so they always follow the built-in rows.
            content()
        }
    }
}

/**
 * Metadata card: name, then MIME type and formatted size on one line. When sha256Omitted is true,
 * the fixed read-limit note replaces the hash even if one is present. Otherwise the hash block
 * appears only when sha256 is non-null. The privacy note always closes the card.
 */
@Composable
private fun MetadataSummary(summary: MetadataSummary) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.Card,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(Layout.CardPadding),
            verticalArrangement = Arrangement.spacedBy(Layout.TextSpacing),
        ) {
            Text(summary.fileName, style = MaterialTheme.typography.titleLargeEmphasized)
            Text(
                "${summary.mimeType} · ${formatBytes(summary.sizeBytes)}",
                style = MaterialTheme.typography.bodySmall,
            )
            if (summary.sha256Omitted) {
                Text(
                    "SHA-256 skipped because the document exceeds the 256 MiB read limit.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                summary.sha256?.let {
                    Text("SHA-256", style = MaterialTheme.typography.labelMedium)
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
            Text(summary.privacyNote, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Hero card: a 60.dp box centers the icon inside a nine-sided cookie shape, with the title and
 * body to its right taking the remaining width.
 */
@Composable
private fun InspectionHero(
    title: String,
    body: String,
    icon: ImageVector,
) {
    // toShape remembers the icon shape, so it is built once and reused across recompositions.
    val iconShape = MaterialShapes.Cookie9Sided.toShape()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.Card,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(Layout.HeroPadding),
            horizontalArrangement = Arrangement.spacedBy(Layout.CardPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(shape = iconShape, color = MaterialTheme.colorScheme.primary) {
                Box(modifier = Modifier.size(60.dp), contentAlignment = Alignment.Center) {
                    Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Layout.TextSpacing),
            ) {
                Text(title, style = MaterialTheme.typography.headlineSmallEmphasized)
                Text(body, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * One metadata field row. index and count go to groupedItemShape so that a row's shape can depend
 * on its place in the list.
 */
@Composable
private fun InspectionFact(
    label: String,
    value: String,
    index: Int,
    count: Int,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = groupedItemShape(index, count),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(Layout.ItemPadding),
            verticalArrangement = Arrangement.spacedBy(Layout.LineSpacing),
        ) {
            Text(
                label,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLargeEmphasized,
            )
            Text(value, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Maps each risk level to a container color and a content color from the theme. The when has no
 * else, so a RiskLevel value added later will not compile until it gets a pair here.
 */
@Composable
private fun findingColors(level: RiskLevel): Pair<Color, Color> = when (level) {
    RiskLevel.HIGH -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
    RiskLevel.MEDIUM -> MaterialTheme.colorScheme.tertiaryContainer to MaterialTheme.colorScheme.onTertiaryContainer
    RiskLevel.LOW -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
    RiskLevel.INFO -> MaterialTheme.colorScheme.surfaceContainerHigh to MaterialTheme.colorScheme.onSurface
}

/**
 * Picks the largest binary unit the value reaches, checking from GB down. For example, 1_572_864
 * gives "1.5 MB", 1536 gives "1.5 KB", 1023 gives "1023 B" and null gives "Unknown size".
 * Locale.US keeps a dot as the decimal separator on every device.
 */
private fun formatBytes(bytes: Long?): String {
    if (bytes == null) return "Unknown size"
    return when {
        bytes >= 1_073_741_824L -> String.format(Locale.US, "%.2f GB", bytes / 1_073_741_824.0)
        bytes >= 1_048_576L -> String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
        bytes >= 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}

/**
 * Metadata screen. Files come either from the picker or from demoUri, which is read as a local
 * file path, and each is inspected in a coroutine. Only the picked-file path is tracked by
 * inspectionJob and cancelled on dispose.
 */
@Composable
internal fun MetadataInspectorScreen(
    onBack: () -> Unit,
    demoUri: String? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var summary by remember { mutableStateOf<MetadataSummary?>(null) }
    var isInspecting by remember { mutableStateOf(false) }
    var inspectionError by remember { mutableStateOf<String?>(null) }
    var inspectionJob by remember { mutableStateOf<Job?>(null) }

    DisposableEffect(Unit) {
        onDispose { inspectionJob?.cancel() }
    }

    // A non-blank local file path handed in is inspected right away.
    LaunchedEffect(demoUri) {
        // A null or blank value ends the effect without touching any state.
        val path = demoUri?.takeUnless { it.isBlank() } ?: return@LaunchedEffect
        isInspecting = true
        inspectionError = null
        try {
            // Uri.fromFile wraps the path as a file URI, so demoUri must be a filesystem path
            // rather than a content URI. This run is tied to the effect: it is cancelled when
            // demoUri changes or the screen leaves.
            summary = MetadataInspector.inspect(context, Uri.fromFile(File(path)))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            inspectionError = t.message
                ?: "This file's metadata could not be read."
        } finally {
            isInspecting = false
        }
    }

    // As in the scanner, backing out of the picker returns null and leaves the current summary
    // shown.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The earlier inspection is cancelled and its summary and error are cleared before the new
        // one starts, so old data never sits next to the progress row.
        inspectionJob?.cancel()
        summary = null
        inspectionError = null
        isInspecting = true
        // The job is stored so that the next pick and the dispose effect can cancel it.
        inspectionJob = scope.launch {
            try {
                summary = MetadataInspector.inspect(context, uri)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                inspectionError = t.message
                    ?: "This file's metadata could not be read."
            } finally {
                // Runs on success, failure and cancellation, so the pick button is enabled again
                // however the inspection ends.
                isInspecting = false
            }
        }
    }

    // No onCancel is passed, so this screen shows no Cancel button. canPickFile keeps its default
    // of true, so picking depends only on isInspecting.
    InspectionScaffold(
        title = "Metadata Inspector",
        subtitle = "See what the platform can read",
        supportText = "Inspect file identity, SHA-256, dimensions, EXIF, and supported audio/video fields without uploading or changing the document.",
        icon = Icons.Filled.ManageSearch,
        filePickActionLabel = if (summary == null) "Choose a file" else "Inspect another file",
        isInspecting = isInspecting,
        inspectionError = inspectionError,
        onBack = onBack,
        onPickFile = { launcher.launch(arrayOf("*/*")) },
        modifier = modifier,
    ) {
        item {
            SafetyNotice(
                "Read-only inspection",
                "Nothing is uploaded and the document is not changed.",
            )
        }
        // Nothing below the safety notice appears until an inspection has succeeded. A summary
        // with no facts gets a single placeholder line instead of an empty list.
        summary?.let { current ->
            item { MetadataSummary(current) }
            if (current.facts.isEmpty()) {
                item { Text("No further fields could be read.") }
            } else {
                items(current.facts.size) { index ->
                    val fact = current.facts[index]
                    InspectionFact(fact.label, fact.value, index, current.facts.size)
                }
            }
        }
    }
}
