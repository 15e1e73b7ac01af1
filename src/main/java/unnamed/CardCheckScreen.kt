/*
 * Lets the user pick a folder and a test size, runs CardChecker in a coroutine, and shows live
 * progress and then the finished result. All state lives in remembered variables, and a non-null
 * job is what marks a run as active: it enables the back handler, swaps Start for Stop and shows
 * progress. The launched coroutine stores the result on success, shows a snackbar for other
 * failures, and clears the job in every case. CardCheckResult draws a finished Result, and speed
 * formats its rates.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SdCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Card check: writes test data to a folder on a card or drive, reads it back, and reports speed
 *  and integrity ([CardChecker]). */
@Composable
fun CardCheckScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var folder by remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    // Held in megabytes and turned into bytes by multiplying by 1024 * 1024, so 256 means
    // 268,435,456 bytes.
    var sizeMb by remember { mutableStateOf(256L) }
    var progress by remember { mutableStateOf<CardChecker.Progress?>(null) }
    var result by remember { mutableStateOf<CardChecker.Result?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }
    val running = job != null

    // Leaving mid-run would abandon the scratch files' cleanup to the cancelled job; stop it first.
    BackHandler(enabled = running) { job?.cancel() }

    ToolScaffold("SD card check", "Writes test data to the chosen folder, reads it back and checks every block. The test data is deleted afterwards.", onBack, snackbarHostState, modifier) {
        PickFileButton(folder ?: "Choose a folder on the card", Icons.Default.SdCard) { picking = true }
        Text("Amount to test", style = MaterialTheme.typography.titleSmall)
        ConnectedToggleGroup(
            items = listOf(64L, 256L, 1024L),
            selected = sizeMb,
            onSelect = { sizeMb = it },
            labelOf = { if (it >= 1024L) "${it / 1024} GB" else "$it MB" },
            equalWidth = true,
        )
        // Read again on each recomposition, and null until a folder is chosen.
        val free = folder?.let { File(it).usableSpace }
        // Warns only when a folder is chosen and its free space is below the requested amount.
        if (free != null && free < sizeMb * 1024 * 1024) {
            Text("Only ${FormatHelper.formatFileSize(free)} free here.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Progress is not cleared when a run ends, so the running check hides the last run's stale
        // value.
        progress?.takeIf { running }?.let { p ->
            val phase = if (p.phase == CardChecker.Phase.WRITING) "Writing" else "Verifying"
            LinearProgressIndicator(progress = { p.fraction }, modifier = Modifier.fillMaxWidth())
            Text("$phase ${FormatHelper.formatFileSize(p.bytesDone)} of ${FormatHelper.formatFileSize(p.bytesTotal)} · ${speed(p.speed)}", style = MaterialTheme.typography.labelMedium)
        }
        result?.let { CardCheckResult(it) }
        if (running) {
            OutlinedButton(onClick = { job?.cancel() }, modifier = Modifier.fillMaxWidth()) { Text("Stop") }
        } else {
            // Disabled when there is no folder, because a null free space counts as 0, or when
            // there is too little room.
            mediaOperationButton("Start check", folder != null && (free ?: 0L) >= sizeMb * 1024 * 1024, false) {
                val target = File(folder ?: return@mediaOperationButton)
                // Clears the last run's output so none of it shows during the new run.
                result = null
                progress = null
                job = scope.launch {
                    try {
                        result = CardChecker().check(target, sizeMb * 1024 * 1024) { progress = it }
                    } catch (stop: CancellationException) {
                        throw stop
                    } catch (error: Exception) {
                        snackbarHostState.showSnackbar(error.message ?: "The check failed.")
                    } finally {
                        // Clearing the job here, whether the run succeeds, fails or is cancelled,
                        // brings back the Start button and turns off the back handler.
                        job = null
                    }
                }
            }
        }
    }

    if (picking) {
        FolderPickerDialog(
            "Choose a folder on the card",
            folder,
            { selected ->
                folder = selected
                // Closes the dialog once a folder is chosen. The other callback closes it without
                // changing the folder.
                picking = false
            },
            { picking = false },
        )
    }
}

@Composable
private fun CardCheckResult(result: CardChecker.Result) {
    // The container colour follows passed: secondary for a clean run and error for a run with bad
    // blocks.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = if (result.passed) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(Modifier.padding(Dimens.screenPadding), verticalArrangement = Arrangement.spacedBy(Dimens.itemGap)) {
            Text(
                if (result.passed) "No errors found" else "${result.badBlocks} damaged blocks",
                style = MaterialTheme.typography.titleMedium,
            )
            Text("Tested ${FormatHelper.formatFileSize(result.bytesTested)}")
            Text("Write speed ${speed(result.writeSpeed)}")
            Text("Read speed ${speed(result.readSpeed)}")
            if (!result.passed) {
                // The offset is formatted as a size, telling how far into the test data the first
                // bad block was.
                Text("First error at ${FormatHelper.formatFileSize(result.firstBadOffset)} into the test data. Copy your files off this card.")
            }
        }
    }
}

/**
 * Divides by 1,048,576, so 15,728,640 bytes per second gives "15.0 MB/s". Locale.US keeps the
 * decimal point a period.
 */
private fun speed(bytesPerSecond: Double): String =
    String.format(Locale.US, "%.1f MB/s", bytesPerSecond / (1024 * 1024))
