/*
 * Lets the user pick an APK through the system document picker, or receive one as initialUri,
 * inspects it in a coroutine and shows the resulting report as one scrolling list.
 * ApkInspectorScreen holds all screen state: the report, the running job, an in-progress flag, an
 * error text and the selected tab. beginInspection is the single place that resets that state and
 * starts work. Once a report exists, a summary card is shown, and then one of four LazyListScope
 * builders, chosen by the tab, appends rows built from shared row composables and formatting
 * helpers. Starting a new inspection cancels the previous one, and leaving the screen cancels
 * whatever is still running.
 */
package unnamed

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialShapes
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * onBack is wired only to the top bar's back icon. A non-null initialUri starts an inspection as
 * soon as the screen appears, and again whenever a different URI is passed in.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ApkInspectorScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    initialUri: Uri? = null,
) {
    // Passed to ApkInspector.inspect together with the chosen URI.
    val context = LocalContext.current
    // This scope belongs to the composition, so coroutines launched in it are also cancelled when
    // the screen leaves composition, in addition to the explicit cancel in the dispose hook.
    val scope = rememberCoroutineScope()
    // Stays null until an inspection succeeds, and is cleared at the start of every new one, so a
    // failed or cancelled run never leaves an older report on screen.
    var report by remember { mutableStateOf<ApkInspection?>(null) }
    // Handle of the newest launched inspection. The cancel button, the dispose hook and the
    // finally block all cancel or compare through it, so it has to point at the latest job.
    var inspectionJob by remember { mutableStateOf<Job?>(null) }
    // True from the start of an inspection until its own job ends. It swaps the picker button for
    // a cancel button and adds the progress message.
    var isInspecting by remember { mutableStateOf(false) }
    // Message from the last failed inspection, otherwise null. Cancellation never sets it.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Selected result tab, reset to SUMMARY for each new file.
    var tab by remember { mutableStateOf(ApkInspectorTab.SUMMARY) }

    // Leaving the screen stops any inspection that is still running.
    DisposableEffect(Unit) {
        // The lambda reads inspectionJob when the screen is disposed, so it cancels whichever job
        // is latest at that moment, not the one present when the effect was set up.
        onDispose { inspectionJob?.cancel() }
    }

    // Cancels a running inspection, resets the state and inspects the given file.
    fun beginInspection(uri: Uri) {
        // The previous job is cancelled before the state is reset, so that only the new run is
        // meant to fill report or errorMessage.
        inspectionJob?.cancel()
        report = null
        errorMessage = null
        tab = ApkInspectorTab.SUMMARY
        isInspecting = true
        // The job runs on the screen's scope rather than inside LaunchedEffect. A later change of
        // initialUri therefore does not cancel it by restarting that effect; replacement happens
        // only through the explicit cancel above.
        inspectionJob = scope.launch {
            try {
                report = ApkInspector.inspect(context, uri)
            } catch (e: CancellationException) {
                // Rethrowing lets the coroutine end as cancelled instead of showing cancellation
                // as an error, so errorMessage stays null.
                throw e
            } catch (e: Throwable) {
                // Any other failure becomes the error card. An exception without a message falls
                // back to a generic sentence.
                errorMessage = e.message ?: "The selected APK could not be inspected."
            } finally {
                // This runs on success, failure and cancellation alike, so the progress row and
                // cancel button never stay up once the current job ends. A replaced job leaves
                // the flag to the job that replaced it.
                if (inspectionJob == coroutineContext[Job]) {
                    isInspecting = false
                }
            }
        }
    }

    // OpenDocument returns null when the picker is dismissed. That case is ignored, so the current
    // report and error stay as they were.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            beginInspection(uri)
        }
    }

    // Keyed on initialUri, this runs on first composition and again only when a different URI
    // arrives, not on ordinary recompositions.
    LaunchedEffect(initialUri) {
        if (initialUri != null) {
            beginInspection(initialUri)
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("APK Inspector") },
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
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = AppSpacing.screenPadding,
                top = innerPadding.calculateTopPadding() + AppSpacing.topPadding,
                end = AppSpacing.screenPadding,
                bottom = innerPadding.calculateBottomPadding() + AppSpacing.bottomPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.itemSpacing),
        ) {
            item { ApkInspectorHero() }
            item {
                // While a job runs, the picker button is replaced by a cancel button, so no second
                // pick can be started from here during an inspection.
                if (isInspecting) {
                    // Cancelling lets the job's finally block clear isInspecting. Report and error
                    // were already reset when the job began, so the screen goes back to its empty
                    // state.
                    OutlinedButton(
                        onClick = { inspectionJob?.cancel() },
                        shapes = ButtonDefaults.shapes(),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Cancel inspection")
                    }
                } else {
                    // The picker is offered the APK type plus generic binary and ZIP types, so
                    // files that a provider labels only generically can still be chosen.
                    Button(
                        onClick = {
                            launcher.launch(
                                arrayOf(
                                    "application/vnd.android.package-archive",
                                    "application/octet-stream",
                                    "application/zip",
                                )
                            )
                        },
                        shapes = ButtonDefaults.shapes(),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Default.FileOpen, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.size(ButtonDefaults.IconSpacing))
                        // report is null both before the first file and after a failed or
                        // cancelled run, so in those cases the label asks for a first choice.
                        Text(if (report == null) "Choose an APK" else "Inspect another APK")
                    }
                }
            }
            if (isInspecting) {
                item { InspectorMessage("Inspecting the APK\u2026", isError = false) }
            }
            val message = errorMessage
            if (message != null) {
                item { InspectorMessage(message, isError = true) }
            }
            item { Spacer(Modifier.size(AppSpacing.compactSpacing)) }
            // Copying the state into a local lets the non-null smart cast hold inside every item
            // lambda below.
            val current = report
            if (current != null) {
                // The summary card sits above the selector and is shown whichever tab is selected.
                item { ApkSummaryCard(current) }
                item {
                    // The selector lists every ApkInspectorTab entry in declaration order. Picking
                    // one only changes tab, which rebuilds the list.
                    SegmentedSelector(
                        options = ApkInspectorTab.entries,
                        selected = tab,
                        onSelect = { tab = it },
                        label = { it.label },
                        scrollable = true,
                        fillWidth = true,
                    )
                }
                // Only the selected tab's builder adds items, so switching tabs replaces the part
                // of the list below the selector while the items above it stay.
                when (tab) {
                    ApkInspectorTab.SUMMARY -> summaryItems(current)
                    ApkInspectorTab.ACCESS -> permissionItems(current.permissions, current.declaredPermissionCount)
                    ApkInspectorTab.COMPONENTS -> componentItems(current)
                    ApkInspectorTab.CONTENT -> contentItems(current)
                }
            }
        }
    }
}

@Composable
private fun ApkInspectorHero() {
    // Remembered so the polygon shape is built once rather than on every recomposition.
    val iconShape = remember { PolygonShape(MaterialShapes.Cookie9Sided) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(AppSpacing.heroPadding),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.screenPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(shape = iconShape, color = MaterialTheme.colorScheme.primary) {
                Icon(
                    Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier.padding(AppSpacing.compactSpacing),
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.cardSpacing),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Look inside, safely", style = MaterialTheme.typography.headlineSmallEmphasized)
                Text(
                    "Package identity, SDK levels, manifest access, components, certificate digests, ABIs, DEX, resources, and archive composition.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun InspectorMessage(message: String, isError: Boolean) {
    // isError picks the error container colours and the error icon; otherwise tertiary colours and
    // an info icon are used.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = if (isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(AppSpacing.screenPadding),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.itemSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(if (isError) Icons.Default.ErrorOutline else Icons.Default.Info, contentDescription = null)
            Text(message, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ApkSummaryCard(report: ApkInspection) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(AppSpacing.screenPadding),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.cardSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(report.applicationLabel, style = MaterialTheme.typography.headlineSmallEmphasized)
            SelectionContainer {
                Text(
                    report.packageName,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Gives a line such as "2.1 (42) · 3.4 MB". A missing version name is spelled out
            // instead of printing null.
            Text(
                "${report.versionName ?: "No version name"} (${report.versionCode}) \u00b7 ${formatApkBytes(report.fileSizeBytes)}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(report.displayName, style = MaterialTheme.typography.labelMedium)
        }
    }
}

private fun LazyListScope.summaryItems(report: ApkInspection) {
    // Facts are collected as label/value pairs first, so each row can be given its index and the
    // group size for its shape.
    val facts = buildList {
        add("Package ID" to report.packageName)
        add("Version" to "${report.versionName ?: "Not declared"} (${report.versionCode})")
        // compileSdk is optional. For example, min 24, target 34 and compile 34 give "Minimum 24 ·
        // target 34 · compiled 34"; without it the text ends after the target.
        val compiled = report.compileSdk?.let { " \u00b7 compiled $it" }
        add("Android SDK" to "Minimum ${report.minSdk} \u00b7 target ${report.targetSdk}${compiled ?: ""}")
        add("App category" to categoryLabel(report.category))
        // An empty flag list is replaced by a single placeholder, so the row never shows a blank
        // value.
        add(
            "Manifest flags" to (if (report.applicationFlags.isEmpty()) listOf("No highlighted flags") else report.applicationFlags)
                .joinToString(" \u00b7 ")
        )
        add("File SHA-256" to report.sha256)
    }
    items(facts.size) { index ->
        ApkFactRow(facts[index].first, facts[index].second, index, facts.size)
    }
    // With no certificates, a single notice replaces the whole Signers section, header included.
    if (report.certificates.isEmpty()) {
        item { InspectorMessage("No signing certificates were found.", isError = false) }
    } else {
        item { SectionLabel("Signers", "Certificates that signed this APK.") }
        items(report.certificates.size) { index ->
            SignerCard(report.certificates[index], index, report.certificates.size)
        }
    }
    // The Notes section, header included, is added only when there is at least one notice.
    if (report.notices.isNotEmpty()) {
        item { SectionLabel("Notes", "Points worth checking before installing.") }
        items(report.notices.size) { index ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = groupedItemShape(index, report.notices.size),
                color = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
            ) {
                Text(
                    report.notices[index],
                    modifier = Modifier.padding(AppSpacing.itemSpacing),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

private fun LazyListScope.permissionItems(permissions: List<ApkPermission>, totalCount: Int) {
    item {
        // The header counts totalCount, which comes from declaredPermissionCount and can differ
        // from the number of rows. A count of 1 gives "1 requested permission"; 0 or 2 add the
        // plural s.
        SectionLabel(
            "$totalCount requested permission" + (if (totalCount == 1) "" else "s"),
            "Declarations describe requested access; they do not show what a user granted.",
        )
    }
    // return ends this builder after the placeholder, so no permission rows follow it.
    if (permissions.isEmpty()) {
        item { InspectorMessage("No permissions are requested.", isError = false) }
        return
    }
    items(permissions.size) { index ->
        val permission = permissions[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = groupedItemShape(index, permissions.size),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            Column(
                modifier = Modifier.padding(AppSpacing.itemSpacing),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.compactSpacing),
                horizontalAlignment = Alignment.Start,
            ) {
                SelectionContainer {
                    Text(
                        permission.name,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The required flag picks one of two fixed captions under the permission name.
                Text(
                    if (permission.required) "Required by the manifest" else "Optional manifest request",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

private fun LazyListScope.componentItems(report: ApkInspection) {
    item {
        SectionLabel(
            "Manifest components",
            "${report.activityCount} activities \u00b7 ${report.serviceCount} services \u00b7 " +
                "${report.receiverCount} receivers \u00b7 ${report.providerCount} providers",
        )
    }
    // When the list is empty the builder returns here, so the partial-list note further down is
    // not reached in that case.
    if (report.components.isEmpty()) {
        item { InspectorMessage("No manifest components were declared.", isError = false) }
        return
    }
    items(report.components.size) { index ->
        ComponentRow(report.components[index], index, report.components.size)
    }
    // Sums the four counts shown in the header. For example, 3 activities, 2 services, 1 receiver
    // and 0 providers give 6; with only 4 rows in components, the note below is added.
    val declaredCount = report.activityCount + report.serviceCount + report.receiverCount + report.providerCount
    // Fewer rows than declared components means the list was shortened.
    if (report.components.size < declaredCount) {
        item { InspectorMessage("Only part of the declared components is listed.", isError = false) }
    }
}

private fun LazyListScope.contentItems(report: ApkInspection) {
    val archive = report.archive
    // Every value is preformatted to a string. An entry count of 5000 with the cap flag set reads
    // "5000+ (counting capped)".
    val facts = listOf(
        "Archive entries" to "${archive.entryCount}" + (if (archive.isEntryCountCapped) "+ (counting capped)" else ""),
        "DEX files" to archive.dexFileCount.toString(),
        "Native libraries" to archive.nativeLibraryCount.toString(),
        "Native ABIs" to (if (archive.nativeAbis.isEmpty()) listOf("None declared") else archive.nativeAbis)
            .joinToString(", "),
        "Resources" to "${archive.resourceEntryCount} entries \u00b7 resources.arsc " +
            (if (archive.hasResourcesArsc) "present" else "not present"),
        "Assets" to archive.assetCount.toString(),
        "Package metadata" to archive.metadataCount.toString(),
        "Other files" to archive.otherFileCount.toString(),
        "ZIP sizes" to "${formatApkBytes(archive.compressedSize)} compressed \u00b7 " +
            "${formatApkBytes(archive.uncompressedSize)} expanded metadata total",
        "Manifest" to if (archive.hasManifest) "AndroidManifest.xml present" else "Missing",
        "Unsafe paths" to archive.unsafePathCount.toString(),
    )
    items(facts.size) { index ->
        ApkFactRow(facts[index].first, facts[index].second, index, facts.size)
    }
    item { InspectorMessage("Sizes are read from the archive's entry metadata.", isError = false) }
}

/**
 * Shared by the summary and content tabs. index and count are handed to groupedItemShape so that
 * each row's shape can depend on its position in the group.
 */
@Composable
private fun ApkFactRow(label: String, value: String, index: Int, count: Int) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = groupedItemShape(index, count),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(AppSpacing.itemSpacing),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.compactSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLargeEmphasized)
            // Only the value is selectable, so copying picks up, for example, a hash without its
            // label.
            SelectionContainer {
                Text(value, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun ComponentRow(component: ApkComponent, index: Int, count: Int) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = groupedItemShape(index, count),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(AppSpacing.itemSpacing),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.compactSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                component.type.label,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            SelectionContainer {
                Text(
                    component.name,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun SignerCard(signer: ApkSigner, index: Int, count: Int) {
    // Shape follows the signer's position among all certificates, like the other grouped rows.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = groupedItemShape(index, count),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(AppSpacing.itemSpacing),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.cardSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // isCurrentSigner separates the active certificate from entries in the signing
            // history.
            Text(
                if (signer.isCurrentSigner) "Current signer" else "Signing history",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmallEmphasized,
            )
            // Subject, issuer and serial each get a row only when known, so a certificate with
            // missing fields shows fewer lines.
            val subject = signer.subject
            if (subject != null) {
                Text("Subject \u00b7 $subject", style = MaterialTheme.typography.bodySmall)
            }
            val issuer = signer.issuer
            if (issuer != null) {
                Text("Issuer \u00b7 $issuer", style = MaterialTheme.typography.bodySmall)
            }
            val serialNumber = signer.serialNumberHex
            if (serialNumber != null) {
                Text("Serial \u00b7 $serialNumber", style = MaterialTheme.typography.bodySmall)
            }
            // The range row appears when at least one end is known. The missing end prints as
            // "unknown" through formatDate.
            if (signer.validFromEpochMillis != null || signer.validUntilEpochMillis != null) {
                Text(
                    "Certificate date range \u00b7 ${formatDate(signer.validFromEpochMillis)} \u2013 ${formatDate(signer.validUntilEpochMillis)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text("SHA-256", style = MaterialTheme.typography.labelMedium)
            // The SHA-256 digest is selectable for copying; the SHA-1 line below is plain text.
            SelectionContainer {
                Text(
                    signer.sha256,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "SHA-1 \u00b7 ${signer.sha1}",
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Title over a muted subtitle, used for each section header in the tab builders.
 */
@Composable
fun SectionLabel(title: String, subtitle: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.compactSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.titleMediumEmphasized)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

// Values follow the ApplicationInfo.CATEGORY_* numbering.
private fun categoryLabel(category: Int): String = when (category) {
    // Any value outside 0 to 8, negative numbers included, falls through to "Undefined".
    0 -> "Game"
    1 -> "Audio"
    2 -> "Video"
    3 -> "Image"
    4 -> "Social"
    5 -> "News"
    6 -> "Maps"
    7 -> "Productivity"
    8 -> "Accessibility"
    else -> "Undefined"
}

/**
 * Thresholds are powers of 1024, checked from largest down, so the biggest unit that fits wins:
 * 1_572_864 gives "1.5 MB", 1536 gives "1.5 KB" and 1023 stays "1023 B". Locale.US keeps a dot as
 * the decimal mark whatever the device locale.
 */
private fun formatApkBytes(bytes: Long): String = when {
    bytes >= 1_073_741_824L -> String.format(Locale.US, "%.2f GB", bytes / 1_073_741_824.0)
    bytes >= 1_048_576L -> String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
    bytes >= 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * Null becomes "unknown". Otherwise the date is formatted at MEDIUM length in the device's default
 * locale and time zone, without the time of day.
 */
private fun formatDate(epochMillis: Long?): String =
    epochMillis?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) } ?: "unknown"
