/*
 * Lists installed apps from InstalledApkRepository, narrows them by a user/system/all filter and a
 * search text, and saves a chosen app's package through the system document picker. A row's save
 * button records the package name in saveable state and opens one of two CreateDocument launchers.
 * The picker result lists installed apps again, finds that package and passes it to startExport.
 * startExport runs the repository export in the screen's coroutine scope and writes progress and a
 * final status into state that the list renders as cards. Export, refresh and filter controls are
 * disabled while a pick or export is pending, and leaving composition cancels any running export.
 * A Details button opens a bottom sheet that adds package facts once they have loaded.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)

package unnamed

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * All state here except the pending export package and its split flag is held in plain remember
 * slots, so it is lost when the activity is recreated. onBack is used only by the top bar's back
 * button.
 */
@Composable
fun ApkExtractorScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only a successful listing replaces this list. After a failed refresh the old list is kept,
    // but the count and rows stay hidden because they render only while loadError is null.
    var installed by remember { mutableStateOf<List<InstalledApp>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Only changes to this counter matter: each increment restarts the LaunchedEffect keyed on it,
    // which reloads the installed-app list.
    var refreshKey by remember { mutableIntStateOf(0) }
    var filter by remember { mutableStateOf(AppFilter.USER) }
    var searchQuery by remember { mutableStateOf("") }
    // The package waiting for the document picker survives process recreation.
    var pendingExportPackage by rememberSaveable { mutableStateOf<String?>(null) }
    // Records whether the app had split APKs when the picker opened. onDocumentCreated exports
    // only if a fresh listing reports the same layout, so a document created with the single-APK
    // MIME type is not used for a split set, and the reverse.
    var pendingExportSplit by rememberSaveable { mutableStateOf(false) }
    // Set before an export job starts and cleared in that job's finally block. While it is
    // non-null, the refresh button, the filter chips and every row's save button are disabled.
    var exportingPackage by remember { mutableStateOf<InstalledApp?>(null) }
    var exportProgress by remember { mutableStateOf<ApkExportProgress?>(null) }
    var exportStatus by remember { mutableStateOf<ExportStatus?>(null) }
    // The job and the token stop an export in two ways. Disposal and a new export cancel the
    // coroutine itself. The Cancel button only signals the token passed to the repository, so the
    // export can still return a result to report.
    var exportJob by remember { mutableStateOf<Job?>(null) }
    var cancellationToken by remember { mutableStateOf<CancellationToken?>(null) }
    var selectedPackage by remember { mutableStateOf<InstalledApp?>(null) }

    // Cancels any earlier job and installs a fresh token. It then fills all state before
    // launching, so the progress card and the disabled buttons appear on the next frame. The
    // seeded progress starts at 0 of app.parts.size parts and 0 of app.totalBytes bytes.
    fun startExport(app: InstalledApp, uri: Uri) {
        exportJob?.cancel()
        val token = CancellationToken()
        cancellationToken = token
        exportingPackage = app
        exportStatus = null
        exportProgress = ApkExportProgress(
            "Checking installed package snapshot\u2026",
            0,
            app.parts.size,
            0L,
            app.totalBytes,
        )
        exportJob = scope.launch {
            try {
                // The progress callback writes screen state directly, so each update the
                // repository reports recomposes the progress card.
                val result = InstalledApkRepository.export(context, app, uri, token) { exportProgress = it }
                // The Success message depends on the file count. For example, files == 1 gives
                // "Saved x.apk (12.0 MB).", and files == 3 gives "Saved 3 base/split APKs as x.zip
                // (…).". A cancellation counts as an error only when the provider left the partial
                // output in place.
                when (result) {
                    is ExportResult.Success -> exportStatus = ExportStatus(
                        if (result.files == 1) {
                            "Saved ${result.filename} (${formatFileSize(result.exportedBytes)})."
                        } else {
                            "Saved ${result.files} base/split APKs as ${result.filename} (${formatFileSize(result.exportedBytes)})."
                        },
                        false,
                    )
                    is ExportResult.Cancelled -> exportStatus = ExportStatus(
                        if (result.discardedIncompleteOutput) {
                            "Export cancelled. Partial bytes were cleared; a provider may retain an empty placeholder."
                        } else {
                            "Export cancelled, but this document provider would not remove the partial output."
                        },
                        !result.discardedIncompleteOutput,
                    )
                    is ExportResult.Failure -> {
                        // A failure is always shown as an error. The suffix says whether partial
                        // bytes were cleared and is appended to the repository's message.
                        val suffix = if (result.discardedIncompleteOutput) {
                            " Partial bytes were cleared; a provider may retain an empty placeholder."
                        } else {
                            " The provider may retain a partial document."
                        }
                        exportStatus = ExportStatus(result.message + suffix, true)
                    }
                }
            } finally {
                // This block runs after success, failure and coroutine cancellation alike, so the
                // screen always leaves export mode. exportStatus is not changed here, so a
                // cancelled job leaves the null status set at the start of startExport.
                exportProgress = null
                exportingPackage = null
                cancellationToken = null
            }
        }
    }

    // Runs on first composition and again whenever refreshKey changes. While loading is true, the
    // indicator shows and the count and rows are hidden.
    LaunchedEffect(refreshKey) {
        loading = true
        loadError = null
        try {
            installed = InstalledApkRepository.listInstalled(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            loadError = e.message ?: "Android's installed-app inventory could not be read."
        } finally {
            loading = false
        }
    }

    // onDispose reads the state when it runs, so it cancels whatever export is current at
    // disposal. The token is signalled first, then the coroutine is cancelled.
    DisposableEffect(Unit) {
        onDispose {
            cancellationToken?.cancel()
            exportJob?.cancel()
        }
    }

    // Both launchers share this callback. It clears the pending fields before anything else, so
    // the row buttons are enabled again whether the user picked a document or backed out with a
    // null uri.
    val onDocumentCreated: (Uri?) -> Unit = { uri ->
        val packageName = pendingExportPackage
        val splitSet = pendingExportSplit
        pendingExportPackage = null
        pendingExportSplit = false
        if (uri != null) {
            scope.launch {
                // If no package was pending when the result arrived, nothing is exported.
                val name = packageName ?: return@launch
                // The app is looked up again by package name because the InstalledApp itself
                // is not saved across recreation. This also picks up the package's current files
                // rather than the list shown when the picker opened.
                val app = try {
                    // Listing apps again here may be slow, so it runs in a coroutine instead of
                    // inside the activity-result callback.
                    InstalledApkRepository.listInstalled(context).firstOrNull { it.packageName == name }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // A listing failure at this point is shown as an error status card rather than
                    // as a load error, so the current list stays visible.
                    exportStatus = ExportStatus(e.message ?: "Android's installed-app inventory could not be read.", true)
                    return@launch
                }
                // If the package is gone or its split layout changed, the new document is left as
                // it is and no status is shown.
                if (app != null && app.hasSplits == splitSet) {
                    startExport(app, uri)
                }
            }
        }
    }
    // The two launchers differ only in MIME type. Single-APK apps get the package-archive type,
    // and apps with splits get a zip document.
    val apkLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.android.package-archive"),
        onDocumentCreated,
    )
    val zipLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
        onDocumentCreated,
    )

    // Filtering uses the trimmed text, so a query of "  cam " matches the same apps as "cam".
    val trimmedQuery = searchQuery.trim()
    // Recomputed only when the list, the filter or the trimmed query changes. For example, filter
    // USER with "cam" keeps non-system apps whose label or package name contains "cam" in any
    // case, such as a label "Camera".
    val visible = remember(installed, filter, trimmedQuery) {
        installed.filter { app ->
            val matchesFilter = when (filter) {
                AppFilter.USER -> !app.isSystemApp
                AppFilter.SYSTEM -> app.isSystemApp
                AppFilter.ALL -> true
            }
            matchesFilter && (
                trimmedQuery.isBlank() ||
                    app.label.contains(trimmedQuery, ignoreCase = true) ||
                    app.packageName.contains(trimmedQuery, ignoreCase = true)
                )
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("APK extractor") },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = { refreshKey++ },
                            shapes = IconButtonDefaults.shapes(),
                            enabled = !loading && exportingPackage == null,
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Spacing.lg,
                top = innerPadding.calculateTopPadding() + Spacing.sm,
                end = Spacing.lg,
                bottom = innerPadding.calculateBottomPadding() + Spacing.xxl,
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            item { ApkExtractorHero() }
            item { PackageVisibilityNotice() }
            item {
                SearchBar(
                    inputField = {
                        SearchBarDefaults.InputField(
                            query = searchQuery,
                            onQueryChange = { searchQuery = it.take(120) },
                            onSearch = {},
                            expanded = false,
                            onExpandedChange = {},
                            placeholder = { Text("Search apps") },
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        )
                    },
                    expanded = false,
                    onExpandedChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    windowInsets = WindowInsets(0, 0, 0, 0),
                ) {}
            }
            item {
                // Filter chips are disabled during an export, so the visible rows do not change
                // while it runs.
                ChoiceChipRow(
                    AppFilter.entries,
                    filter,
                    { filter = it },
                    label = { it.label },
                    scrollable = true,
                    fillWidth = true,
                    enabled = exportingPackage == null,
                )
            }
            if (loading) {
                item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            }
            val error = loadError
            if (error != null) {
                // Load errors reuse the export status card, always styled as an error.
                item { ExportStatusCard(ExportStatus(error, true)) }
            }
            val progress = exportProgress
            if (progress != null) {
                item {
                    ExportProgressCard(
                        message = exportingPackage?.label ?: "",
                        progress = progress,
                        onCancel = { cancellationToken?.cancel() },
                    )
                }
            }
            val status = exportStatus
            if (status != null) {
                item { ExportStatusCard(status) }
            }
            // Rendered only after a load that finished without error. The count reads, for
            // example, "12 of 40 visible installed apps", where 40 is every app returned by the
            // repository.
            if (!loading && loadError == null) {
                item {
                    Text(
                        "${visible.size} of ${installed.size} visible installed apps",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                if (visible.isEmpty()) {
                    item {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = AppShapes.panel,
                            color = MaterialTheme.colorScheme.surfaceContainerLow,
                        ) {
                            Text(
                                if (searchQuery.isBlank()) {
                                    "No apps match this filter."
                                } else {
                                    "No installed app matches \u201c${searchQuery.take(80)}\u201d."
                                },
                                modifier = Modifier.padding(Spacing.xl),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                } else {
                    // Rows are keyed by package name, so per-row state such as a loaded icon
                    // follows its package when filtering reorders rows. Lazy lists reject
                    // duplicate keys, so each package name must appear only once.
                    items(visible.size, key = { visible[it].packageName }) { index ->
                        val app = visible[index]
                        InstalledAppRow(
                            app = app,
                            index = index,
                            count = visible.size,
                            exportEnabled = exportingPackage == null && pendingExportPackage == null,
                            onExport = {
                                pendingExportPackage = app.packageName
                                pendingExportSplit = app.hasSplits
                                if (app.hasSplits) {
                                    // displayName becomes the title suggested in the document
                                    // picker.
                                    zipLauncher.launch(app.displayName)
                                } else {
                                    apkLauncher.launch(app.displayName)
                                }
                            },
                            onDetails = { selectedPackage = app },
                        )
                    }
                }
            }
        }
    }

    // The sheet stays composed while selectedPackage is non-null, and dismissing it clears the
    // field.
    val details = selectedPackage
    if (details != null) {
        ApkInfoSheet(details, onDismiss = { selectedPackage = null })
    }
}

@Composable
private fun ApkExtractorHero() {
    // The shape is remembered so the polygon is not rebuilt on every recomposition.
    val iconShape = remember { PolygonShape(PolygonPresets.heroBadge) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.panel,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(Spacing.xl),
            horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(shape = iconShape, color = MaterialTheme.colorScheme.primary) {
                Icon(Icons.Default.Android, contentDescription = null, modifier = Modifier.padding(Spacing.md))
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                Text("Save installed packages", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Choose an app, then choose exactly where Android should create its base APK or deterministic base-and-splits APK set.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Shows the exporting app's label, a determinate bar driven by progress.fraction and a byte
 * summary. The screen wires Cancel only to the cancellation token.
 */
@Composable
private fun ExportProgressCard(
    message: String,
    progress: ApkExportProgress,
    onCancel: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.panel,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Text(message, style = MaterialTheme.typography.titleSmall)
            LinearProgressIndicator(
                progress = { progress.fraction },
                modifier = Modifier.fillMaxWidth(),
            )
            // Example from the seeded progress of a 12 MiB app: "Checking installed package
            // snapshot… · 0 B of 12.0 MB".
            Text(
                "${progress.operation} \u00b7 ${formatFileSize(progress.completedBytes)} of ${formatFileSize(progress.totalBytes)}",
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = onCancel,
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.filledTonalButtonColors(),
            ) {
                Text("Cancel")
            }
        }
    }
}

@Composable
private fun ExportStatusCard(status: ExportStatus) {
    // Error statuses use the error container colours, and all others use the secondary container.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.panel,
        color = if (status.isError) {
            MaterialTheme.colorScheme.errorContainer
        } else {
            MaterialTheme.colorScheme.secondaryContainer
        },
        contentColor = if (status.isError) {
            MaterialTheme.colorScheme.onErrorContainer
        } else {
            MaterialTheme.colorScheme.onSecondaryContainer
        },
    ) {
        Text(
            status.message,
            modifier = Modifier.padding(Spacing.lg),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Loads the launcher icon on the IO dispatcher and shows the generic Android vector until a bitmap
 * arrives. Any failure, such as a package that is no longer installed, leaves the vector in place
 * because runCatching turns it into null.
 */
@Composable
private fun InstalledPackageIcon(app: InstalledApp) {
    val context = LocalContext.current
    val shape = remember { PolygonShape(PolygonPresets.iconBadge) }
    // Keyed on package name and last-update time, so the icon reloads after the app is updated.
    val bitmap by produceState<ImageBitmap?>(null, app.packageName, app.lastUpdateTimeMillis) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                context.packageManager.getApplicationIcon(app.packageName).toBitmap().asImageBitmap()
            }.getOrNull()
        }
    }
    Surface(shape = shape, color = MaterialTheme.colorScheme.secondaryContainer) {
        Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            val icon = bitmap
            if (icon != null) {
                Image(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Icon(
                    Icons.Default.Android,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }
        }
    }
}

@Composable
private fun PackageVisibilityNotice() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.panel,
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        // Reminds the user that Android's package visibility rules can hide installed apps from
        // this list.
        Text(
            "Android only lists the apps this app is allowed to see.",
            modifier = Modifier.padding(Spacing.lg),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The shape comes from the row's index and count so the rows look like one grouped card. The save
 * button is enabled only when the screen allows exports and the app has no blockReason.
 */
@Composable
private fun InstalledAppRow(
    app: InstalledApp,
    index: Int,
    count: Int,
    exportEnabled: Boolean,
    onExport: () -> Unit,
    onDetails: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = groupedItemShape(index, count),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InstalledPackageIcon(app)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Spacing.xxs),
                ) {
                    Text(
                        app.label,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        app.packageName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Builds one summary line, for example "1.2 · 12.0 MB · 3 APK parts · Disabled
                    // · System". When versionName is null, versionCode is shown instead.
                    val meta = buildString {
                        append(app.versionName ?: app.versionCode)
                        append(" \u00b7 ")
                        append(formatFileSize(app.totalBytes))
                        append(" \u00b7 ")
                        append(if (app.hasSplits) "${app.parts.size} APK parts" else "Base APK")
                        if (!app.enabled) {
                            append(" \u00b7 Disabled")
                        }
                        // The updated-system check comes first, so an updated system app shows
                        // only "Updated system" and never also "System".
                        if (app.isUpdatedSystemApp) {
                            append(" \u00b7 Updated system")
                        } else if (app.isSystemApp) {
                            append(" \u00b7 System")
                        }
                    }
                    Text(
                        meta,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // A non-null blockReason appears in the error colour and also disables the save button
            // below.
            val blockedReason = app.blockReason
            if (blockedReason != null) {
                Text(
                    blockedReason,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                Button(
                    onClick = onExport,
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.weight(1f),
                    enabled = exportEnabled && app.blockReason == null,
                    colors = ButtonDefaults.filledTonalButtonColors(),
                ) {
                    Icon(Icons.Default.SaveAlt, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(ButtonDefaults.IconSpacing))
                    Text(
                        if (app.hasSplits) "Save APK set" else "Save APK",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Button(
                    onClick = onDetails,
                    shapes = ButtonDefaults.shapes(),
                    colors = ButtonDefaults.filledTonalButtonColors(),
                ) {
                    Text("Details")
                }
            }
        }
    }
}

/**
 * Facts stored on InstalledApp show at once. Extra details from describe appear when produceState
 * finishes, which restarts only for a new package name. Until then, the SDK line has no compiled
 * version, the installer and UID rows are absent and the signing section shows a loading message.
 */
@Composable
private fun ApkInfoSheet(
    app: InstalledApp,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState()
    val details by produceState<AppDetails?>(null, app.packageName) {
        value = InstalledApkRepository.describe(context, app.packageName)
    }
    var showAllPermissions by remember { mutableStateOf(false) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = AppShapes.panel,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = Spacing.lg, end = Spacing.lg, bottom = Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            val info = details
            item(key = "header") {
                Column(
                    modifier = Modifier.padding(bottom = Spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(Spacing.xxs),
                ) {
                    Text(app.label, style = MaterialTheme.typography.titleMedium)
                    Text(
                        app.packageName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The fact list is rebuilt on each composition, so it grows when details arrive.
            val facts = buildList {
                add("Package name" to app.packageName)
                add("Version" to "${app.versionName ?: "Not declared"} (code ${app.versionCode})")
                val sdk = StringBuilder()
                sdk.append("Minimum ${app.minSdkVersion} \u00b7 target ${app.targetSdkVersion}")
                // The compiled SDK is appended only when details have loaded and report one, for
                // example "Minimum 24 · target 34 · compiled 34".
                info?.compileSdkVersion?.let { sdk.append(" \u00b7 compiled $it") }
                add("Android SDK" to sdk.toString())
                add("File size" to formatFileSize(app.totalBytes))
                add("First install" to formatTimestamp(app.firstInstallTimeMillis))
                add("Last update" to formatTimestamp(app.lastUpdateTimeMillis))
                // Each APK part is shown as "name · size" with its source path on the next line,
                // and parts are separated by new lines.
                add(
                    "APK path" to app.parts.joinToString("\n") {
                        "${it.name} \u00b7 ${formatFileSize(it.sizeBytes)}\n${it.sourcePath}"
                    },
                )
                // The first entry is exactly one of updated system, system or user installed. It
                // is followed by "Disabled" if that applies and by any flag strings from the
                // details.
                val protection = buildList {
                    if (app.isUpdatedSystemApp) {
                        add("Updated system app")
                    } else if (app.isSystemApp) {
                        add("System app")
                    } else {
                        add("User installed")
                    }
                    if (!app.enabled) {
                        add("Disabled")
                    }
                    info?.flags?.let { addAll(it) }
                }
                add("Protection" to protection.joinToString(" \u00b7 "))
                if (info != null) {
                    add("Installed by" to (info.installerPackage ?: "Not recorded (sideloaded or system)"))
                    val uid = StringBuilder()
                    // A negative linuxUserId is shown as "unknown". A shared user id, when
                    // present, is appended, for example "10123 · shared user x".
                    uid.append(if (info.linuxUserId >= 0) info.linuxUserId.toString() else "unknown")
                    info.sharedUserId?.let { uid.append(" \u00b7 shared user $it") }
                    add("Linux UID" to uid.toString())
                    info.nativeLibraryDirectory?.let { add("Native libraries" to it) }
                }
            }
            // Fact rows are keyed by position, so their keys stay stable while entries are added
            // at the end after details load.
            items(facts.size, key = { "fact-$it" }) { index ->
                FactRow(facts[index].first, facts[index].second, index, facts.size)
            }
            item(key = "signing-label") {
                Text(
                    "Signing certificates",
                    modifier = Modifier.padding(top = Spacing.md),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // signers is null while details are absent or carry no signature list, and an empty
            // list means none were reported. With two signers, the labels become "SHA-256 (1)" and
            // "SHA-256 (2)".
            val signers = info?.signatureSha256
            if (signers == null) {
                item(key = "signing-loading") {
                    Text("Reading signatures\u2026", style = MaterialTheme.typography.bodyMedium)
                }
            } else if (signers.isEmpty()) {
                item(key = "signing-none") {
                    Text("No signing certificates reported.", style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                items(signers.size, key = { "signer-$it" }) { index ->
                    FactRow(
                        if (signers.size == 1) "SHA-256" else "SHA-256 (${index + 1})",
                        signers[index],
                        index,
                        signers.size,
                    )
                }
            }
            // An empty permission list is turned into null, so the whole permission section is
            // omitted.
            val permissions = info?.platformPermissions?.takeIf { it.isNotEmpty() }
            if (permissions != null) {
                item(key = "permissions-label") {
                    Column(modifier = Modifier.padding(top = Spacing.md, bottom = Spacing.xs)) {
                        SectionLabel(
                            "${permissions.size} requested permission${if (permissions.size == 1) "" else "s"}",
                            "What the manifest asks for, which is not the same as what you granted.",
                        )
                    }
                }
                // Long permission lists are collapsed to the first eight entries.
                val shown = if (showAllPermissions) permissions else permissions.take(8)
                // Each row's label is the text after the last dot, so "android.permission.CAMERA"
                // shows as "CAMERA" with the full name underneath.
                items(shown.size, key = { "perm-${shown[it]}" }) { index ->
                    FactRow(shown[index].substringAfterLast('.'), shown[index], index, shown.size)
                }
                // The toggle appears only for more than eight permissions. For example, with 20
                // permissions, 8 are shown with a "Show all 20 permissions" button.
                if (permissions.size > 8) {
                    item(key = "permissions-toggle") {
                        Button(
                            onClick = { showAllPermissions = !showAllPermissions },
                            shapes = ButtonDefaults.shapes(),
                            modifier = Modifier.fillMaxWidth().padding(top = Spacing.sm),
                            colors = ButtonDefaults.filledTonalButtonColors(),
                        ) {
                            Text(if (showAllPermissions) "Show fewer" else "Show all ${permissions.size} permissions")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Uses 1024-based units and Locale.US, so the decimal separator is always a dot. For example, 1023
 * gives "1023 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB" and 1610612736 gives "1.50 GB".
 */
private fun formatFileSize(bytes: Long): String {
    if (bytes >= 1024L * 1024L * 1024L) {
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
    }
    if (bytes >= 1024L * 1024L) {
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }
    if (bytes >= 1024L) {
        return String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    }
    return "$bytes B"
}

private fun formatTimestamp(value: Long): String {
    // Zero or negative values are shown as "Not recorded". Other values are formatted as a medium
    // date with a short time in the device's default locale.
    if (value <= 0L) return "Not recorded"
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(value))
}

/** One label and value of the info sheet, in a grouped card: only the group's outer corners are rounded. */
@Composable
private fun FactRow(label: String, value: String, index: Int, count: Int) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = groupedItemShape(index, count),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(Modifier.padding(Spacing.md), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            // SelectionContainer lets the user select and copy values such as hashes and paths.
            SelectionContainer { Text(value, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
