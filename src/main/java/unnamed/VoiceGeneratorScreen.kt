/*
 * Shows the voice generator: it follows the Kokoro pack's download state and shows download
 * controls until the pack is installed. The user types text and picks a voice and a speed.
 * Generate starts a job on the screen's scope that writes a fixed cache WAV, records it in lastWav
 * and opens a create-document dialog at once. The dialog's callback copies that file to the chosen
 * place. While job is set, the screen shows progress and a Stop button instead of Generate.
 */
package unnamed

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Voice generator: speaks typed text with a Kokoro voice on the device and saves it as a WAV file.
 * The Kokoro model pack is downloaded first ([KokoroModelPack]); the speech is made by
 * [KokoroTtsEngine].
 */
@Composable
fun VoiceGeneratorScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val container = LocalAppContainer.current
    val pack = container.kokoroPack
    val engine = container.voiceGenerator
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val packState by pack.state.collectAsStateWithLifecycle()
    var text by remember { mutableStateOf("") }
    // Requires VoiceCatalog.voices to be non-empty, since first() throws on an empty list.
    var voice by remember { mutableStateOf(VoiceCatalog.voices.first()) }
    var speed by remember { mutableStateOf(1f) }
    var progress by remember { mutableStateOf<SynthesisProgress?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }
    var lastWav by remember { mutableStateOf<File?>(null) }
    // The four pack actions are rebuilt only when the pack instance changes, and are passed
    // straight in as click handlers.
    val install = remember(pack) { KokoroPackInstallOrResumeAction(pack) }
    val pause = remember(pack) { KokoroPackPauseAction(pack) }
    val cancel = remember(pack) { KokoroPackCancelDownloadAction(pack) }
    val refresh = remember(pack) { KokoroPackRefreshGateAction(pack) }

    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/wav")) { output ->
        val wav = lastWav
        // Copies only when the user chose a place and a WAV exists. Mode "wt" truncates an
        // existing document, and a null stream becomes an error so its text reaches the snackbar.
        if (output != null && wav != null) scope.launch {
            val copied = runCatching {
                context.contentResolver.openOutputStream(output, "wt")?.use { out -> wav.inputStream().use { it.copyTo(out) } }
                    ?: error("Can't write the output file.")
            }
            snackbarHostState.showSnackbar(copied.fold({ "Saved ${displayName(context, output) ?: "voice.wav"}" }, { it.message ?: "Failed" }))
        }
    }

    ToolScaffold("Voice generator", "Turn text into speech on this device and save it as a WAV file.", onBack, snackbarHostState, modifier) {
        // INSTALLED shows nothing. DOWNLOADING and VERIFYING show progress with Pause and Cancel,
        // and every other status offers the download and a re-check.
        when (packState.status) {
            DownloadStatus.INSTALLED -> Unit
            DownloadStatus.DOWNLOADING, DownloadStatus.VERIFYING -> {
                Text(packState.message ?: "Downloading the Kokoro voices…", style = MaterialTheme.typography.bodySmall)
                LinearProgressIndicator(progress = { packState.progress }, modifier = Modifier.fillMaxWidth())
                Row {
                    OutlinedButton(onClick = pause) { Text("Pause") }
                    OutlinedButton(onClick = cancel) { Text("Cancel") }
                }
            }
            else -> {
                // expectedBytes is shown in whole mebibytes, rounded down: 330_000_000 bytes shows
                // as 314 MB.
                Text(
                    packState.message ?: "The voices need a one-time download of about ${pack.expectedBytes / (1024 * 1024)} MB.",
                    style = MaterialTheme.typography.bodySmall,
                )
                mediaOperationButton("Download voices", true, false) { install() }
                OutlinedButton(onClick = refresh) { Text("Check again") }
            }
        }
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
            label = { Text("Text to speak") },
        )
        Text("Voice", style = MaterialTheme.typography.titleSmall)
        // The voices are split into two toggle rows, the first four and the rest. Each label is
        // the name up to its first space, so Heart (American female) shows as Heart.
        ConnectedToggleGroup(VoiceCatalog.voices.take(4), voice, { voice = it }, labelOf = { it.displayName.substringBefore(' ') })
        ConnectedToggleGroup(VoiceCatalog.voices.drop(4), voice, { voice = it }, labelOf = { it.displayName.substringBefore(' ') })
        Text(voice.displayName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text("Speed", style = MaterialTheme.typography.titleSmall)
        ConnectedToggleGroup(listOf(0.8f, 1f, 1.2f), speed, { speed = it }, labelOf = { formatMultiplier(it) + "\u00d7" }, equalWidth = true)
        // Progress shows only while a job exists, so a stale value stays hidden. A total of zero
        // gives an empty bar instead of a division by zero.
        progress?.takeIf { job != null }?.let { p ->
            LinearProgressIndicator(progress = { if (p.total > 0) p.done.toFloat() / p.total else 0f }, modifier = Modifier.fillMaxWidth())
            Text("Sentence ${p.done} of ${p.total}", style = MaterialTheme.typography.labelMedium)
        }
        if (job != null) {
            OutlinedButton(onClick = { job?.cancel() }, modifier = Modifier.fillMaxWidth()) { Text("Stop") }
        } else {
            mediaOperationButton("Generate", packState.status == DownloadStatus.INSTALLED && text.isNotBlank(), false) {
                // Every generation overwrites the same cache file, creating its folder first if
                // needed.
                val out = File(File(context.cacheDir, "voice"), "voice.wav").apply { parentFile?.mkdirs() }
                job = scope.launch {
                    try {
                        engine.synthesizeToWav(text, voice, out, speed) { progress = it }
                        lastWav = out
                        // The save dialog opens right after synthesis. The name takes up to 24
                        // characters of the text and keeps only ASCII letters, digits and spaces,
                        // so "Hello, world!" becomes "Hello world"; if nothing is left, baseName
                        // gets null.
                        save.launch(baseName(text.take(24).replace(Regex("[^A-Za-z0-9 ]"), "").trim().ifBlank { null }) + ".wav")
                    } catch (stop: CancellationException) {
                        throw stop
                    } catch (error: Throwable) {
                        snackbarHostState.showSnackbar(error.message ?: "Couldn't generate the voice.")
                    } finally {
                        job = null
                        progress = null
                    }
                }
            }
        }
    }
}
