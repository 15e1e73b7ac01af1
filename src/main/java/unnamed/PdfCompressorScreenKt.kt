/*
 * Shows a Compose screen that lets the user pick a PDF, choose a photo quality, and write a
 * compressed copy to a location they choose in the system save dialog. Picking goes through a
 * GetContent launcher, which records the source Uri and its display name. Saving goes through a
 * CreateDocument launcher, and its result starts the compression coroutine. That coroutine calls
 * PdfCompressor.compress, feeds progress back into state, and leaves a PdfCompressionReport that
 * CompressionOutcome, explain and a snackbar turn into text. The remembered state variables are
 * shared by both launchers and the layout, and the save button stays disabled until a PDF has been
 * picked.
 */
package unnamed

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * "Compress PDF" tool: pick a PDF, pick a photo quality, then compress it and
 * save the result to a new document.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PdfCompressorScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured once per composition and used both for the content-resolver name lookup and as the
    // context passed to the compressor.
    val context = LocalContext.current
    // Scope tied to this composable, so the compression job and any snackbar coroutines are
    // cancelled when the screen leaves composition.
    val messages = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Read when the save dialog returns, not when it is launched, so the source is whatever PDF is
    // selected at that moment.
    var selectedUri: Uri? by remember { mutableStateOf(null) }
    var selectedName: String? by remember { mutableStateOf(null) }
    var quality by remember { mutableStateOf(CompressionQuality.BALANCED) }
    // While true, the save button is disabled and shows a spinner, so the UI offers no way to
    // start a second compression on top of a running one.
    var isCompressing by remember { mutableStateOf(false) }
    // (images recompressed so far, total images) while compressing; null otherwise.
    var progress: Pair<Int, Int>? by remember { mutableStateOf(null) }
    // Report of the last finished compression; null until one has succeeded.
    var outcome: PdfCompressionReport? by remember { mutableStateOf(null) }

    // Launches a separate coroutine because showSnackbar suspends until the snackbar is dismissed,
    // and callers must not wait on that.
    fun toast(message: String) = messages.launch { snackbar.showSnackbar(message) }

    // A null Uri means the picker was cancelled, and in that case the previous selection and
    // report are kept as they were.
    val pickPdf = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri != null) {
            selectedUri = uri
            // Clears the old report so results for the previous file are never shown under the
            // newly picked one.
            outcome = null
            // Display name of the picked document, or null if it can't be read.
            selectedName = runCatching {
                // Any failure, such as a denied query, and an empty cursor both give a null name,
                // and the title then falls back to "No PDF selected" even though a Uri is set.
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }.getOrNull()
        }
    }

    // The string passed to launch is only the suggested file name, and the destination Uri arrives
    // in the callback below.
    val savePdf = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/pdf"),
    ) { destination: Uri? ->
        val source = selectedUri ?: return@rememberLauncherForActivityResult
        // A cancelled save dialog returns null, and nothing is compressed or changed.
        if (destination == null) return@rememberLauncherForActivityResult

        messages.launch {
            isCompressing = true
            // A total of 0 makes the progress text read "Reading the PDF…" until the compressor
            // reports real image counts.
            progress = 0 to 0
            outcome = null
            // Returns a Result, and onProgress is called with (done, total) while it runs, for
            // example (3, 10) while it works through ten images.
            val result = PdfCompressor.compress(
                context = context,
                input = source,
                output = destination,
                level = quality,
                onProgress = { done, total -> progress = done to total },
            )
            // These resets come after compress returns and before the success/failure split, so
            // they run for both outcomes.
            isCompressing = false
            progress = null
            result.onSuccess { report ->
                outcome = report
                // Branches are checked in order: an unreduced report with 0 images gets the "no
                // images" text, any other unreduced report gets "already small", and only a
                // reduced one shows a percentage.
                toast(
                    when {
                        !report.isReduced && report.imagesFound == 0 ->
                            "Saved · this PDF has no images to recompress"
                        !report.isReduced ->
                            "Saved · it was already about as small as it gets"
                        else ->
                            "Saved · ${report.getReductionPercent()}% smaller"
                    },
                )
            }.onFailure { error ->
                toast(error.message ?: "Couldn't compress this PDF")
            }
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("Compress PDF") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back",
                            )
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbar) },
        containerColor = AppTheme.colorScheme.surface,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(innerPadding)
                .padding(horizontal = NotebookSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.screen),
        ) {
            Text(
                text = selectedName ?: "No PDF selected",
                style = AppTheme.typography.titleMedium,
                modifier = Modifier.padding(top = NotebookSpacing.section),
            )

            Button(
                onClick = {
                    pickPdf.launch("application/pdf")
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(
                    imageVector = Icons.Outlined.FileOpen,
                    contentDescription = null,
                )
                Text(
                    text = "  ${if (selectedUri == null) "Pick PDF" else "Choose another"}",
                )
            }

            selectedUri?.let { uri -> PdfToolPreview(uri) }

            Text(
                text = "Photo quality",
                style = AppTheme.typography.titleSmall,
            )

            OptionSelector(
                options = CompressionQuality.entries,
                selected = quality,
                onSelected = { quality = it },
                label = CompressionQuality::label,
                enabled = true,
            )

            Text(
                text = quality.description,
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colorScheme.onSurfaceVariant,
            )

            Text(
                text = "Only the photos inside the PDF are re-encoded. Text stays " +
                    "sharp, selectable and searchable at every setting, so a " +
                    "text-only PDF will barely change size.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colorScheme.onSurfaceVariant,
            )

            // Visible only while a compression runs, because progress is null before the first run
            // and after each one.
            progress?.let { (done, total) ->
                Text(
                    text = when {
                        total <= 0 -> "Reading the PDF…"
                        else -> "Recompressing image $done of $total…"
                    },
                    style = AppTheme.typography.labelMedium,
                    color = AppTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Stays on screen until a new file is picked or the next compression starts.
            outcome?.let { report -> CompressionOutcome(report) }

            // The name is derived with substringBeforeLast, which returns the whole string when
            // there is no dot: "scan.v2.pdf" becomes "scan.v2_compressed.pdf", "report" becomes
            // "report_compressed.pdf", and an unknown name gives "compressed_compressed.pdf".
            ElevatedButton(
                onClick = {
                    // Suggest "<original name without extension>_compressed.pdf".
                    val base = selectedName
                        ?.substringBeforeLast('.')
                        ?: "compressed"
                    savePdf.launch("${base}_compressed.pdf")
                },
                enabled = selectedUri != null && !isCompressing,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The spinner replaces both the icon and the label, so the button has no text
                // while it is working.
                if (isCompressing) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                } else {
                    Icon(
                        imageVector = Icons.Outlined.Download,
                        contentDescription = null,
                    )
                    Text(text = "  Compress & save")
                }
            }
        }
    }
}

@Composable
private fun CompressionOutcome(report: PdfCompressionReport) {
    // Picks the accent colours only when the size actually went down, and uses neutral surface
    // colours otherwise.
    val reduced = report.isReduced
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.Card,
        color = if (reduced) {
            AppTheme.colorScheme.secondaryContainer
        } else {
            AppTheme.colorScheme.surfaceContainerHigh
        },
        contentColor = if (reduced) {
            AppTheme.colorScheme.onSecondaryContainer
        } else {
            AppTheme.colorScheme.onSurface
        },
    ) {
        Column(
            modifier = Modifier
                .padding(NotebookSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.item),
        ) {
            Text(
                text = when {
                    // Because reduced is tested first, the two "unchanged" wordings are only
                    // reached when the file did not get smaller.
                    reduced -> "${report.getReductionPercent()}% smaller"
                    // Two distinct reasons a PDF can end up unchanged, and they
                    // get different words.
                    report.imagesFound == 0 -> "Nothing to recompress"
                    else -> "Already as small as it gets"
                },
                style = AppTheme.typography.titleMediumEmphasized,
            )
            Text(
                text = "${formatBytes(report.originalBytes)} → " +
                    formatBytes(report.resultBytes),
                style = AppTheme.typography.bodyMedium,
            )
            Text(
                text = explain(report),
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Branch order matters: zero images found is tested before zero recompressed, so "All 0 images…"
 * can never be produced. For example, 10 found, 7 recompressed and 3 skipped gives "7 of 10 images
 * re-encoded; 3 left alone…".
 */
private fun explain(report: PdfCompressionReport): String = when {
    report.imagesFound == 0 ->
        "This PDF is text and vector art, which is already about as compact as " +
            "a PDF gets. Rasterising the pages would shrink it, but it would " +
            "also turn the text into an unreadable picture, so Fylo doesn't do that."
    report.imagesRecompressed == 0 ->
        "All ${report.imagesFound} images were already smaller than a " +
            "re-encode would make them, so they were left untouched."
    else -> buildString {
        append("${report.imagesRecompressed} of ${report.imagesFound} images re-encoded")
        // With no skipped images, the sentence ends with the note that text and vector art were
        // untouched, instead of the skipped count.
        if (report.imagesSkipped > 0) {
            append("; ${report.imagesSkipped} left alone because compressing " +
                "them would have cost quality for no gain.")
        } else {
            append(". Text and vector art were not modified.")
        }
    }
}

/**
 * Divides by 1024 at each step and picks the first unit below 1024. For example, 1536 bytes gives
 * 1.5 KB, printed with no decimals as "2 KB", and 5,242,880 bytes gives "5.0 MB". Negative values
 * fall into the bytes branch.
 */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) {
        return "$bytes B"
    }
    val kb = bytes / 1024.0
    if (kb < 1024.0) {
        // String.format uses the device's default locale, so the decimal separator can be a comma.
        return "%.0f KB".format(kb)
    }
    val mb = kb / 1024.0
    if (mb < 1024.0) {
        return "%.1f MB".format(mb)
    }
    return "%.2f GB".format(mb / 1024.0)
}
