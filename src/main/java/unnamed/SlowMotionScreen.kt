/*
 * Screen for the slow-motion tool, driven entirely by remembered state. Picking a video starts an
 * inspection that fills info and the inspection messages. Once info is known, Generate asks for an
 * output document and launches interpolateToSelectedDocument as a job whose callbacks update busy,
 * frame, status and error. The Cancel button cancels that job.
 */
package unnamed

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The slow-motion tool: a picked video is inspected ([MotionInspectCoroutine]), then stretched by
 * the chosen factor with motion-compensated in-between frames into a picked document
 * ([interpolateToSelectedDocument]).
 */
@Composable
fun SlowMotionScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val picked = remember { mutableStateOf<Uri?>(null) }
    val info = remember { mutableStateOf<InspectedVideo?>(null) }
    val inspectStatus = remember { mutableStateOf("Pick a video to slow down.") }
    val inspectError = remember { mutableStateOf("") }
    val inspecting = remember { mutableStateOf(false) }
    // The defaults, 4× and 30 fps, each match one of the toggle choices below.
    val factor = remember { mutableIntStateOf(4) }
    val fps = remember { mutableIntStateOf(30) }
    val busy = remember { mutableStateOf(false) }
    val frame = remember { mutableStateOf<FrameProgress?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The running export job is kept here so the Cancel button can cancel it.
    val job = remember { mutableStateOf<Job?>(null) }

    // Old info and errors are cleared before inspecting, so the details and the frame estimate
    // disappear and Generate stays disabled until the new inspection sets info.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            picked.value = uri
            info.value = null
            inspectError.value = ""
            inspectStatus.value = "Inspecting source timing…"
            inspecting.value = true
            scope.launch { MotionInspectCoroutine(context, uri, info, inspectStatus, inspectError, inspecting).run() }
        }
    }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) { output ->
        val source = picked.value
        // Nothing happens when the document picker is dismissed or no video has been picked.
        if (output == null || source == null) return@rememberLauncherForActivityResult
        job.value = scope.launch {
            // Factor and frame rate are read once when the export starts, so later toggle changes
            // do not affect it. showSnackbar suspends, so onComplete shows it from a new
            // coroutine. onProgressChanged is ignored because the bar follows frame instead.
            interpolateToSelectedDocument(
                context = context,
                documentUri = output,
                sourceVideo = source,
                settings = ExportSettings(fps = fps.intValue, slowMotionFactor = factor.intValue),
                onBusyChanged = { busy.value = it },
                onProgressChanged = {},
                onCurrentFrameChanged = { frame.value = it },
                onStatusChanged = { status.value = it },
                onErrorChanged = { error.value = it },
                onComplete = { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
            )
        }
    }

    ToolScaffold(VideoTool.SLOW_MOTION.title, VideoTool.SLOW_MOTION.description, onBack, snackbarHostState, modifier) {
        val uri = picked.value
        PickFileButton(uri?.let { displayName(context, it) } ?: "Pick video", Icons.Default.VideoFile) {
            // A new video cannot be picked while an export is running.
            if (!busy.value) pick.launch("video/*")
        }
        if (uri != null && !busy.value) VideoPreview(uri)
        // Duration is shown in whole seconds, with the fraction dropped. The audio note says AAC
        // audio is kept and any other audio is not.
        info.value?.let { video ->
            Text(
                "${video.displayWidth}×${video.displayHeight} · ${formatMultiplier(video.frameRate)} fps · " +
                    "${video.durationUs / 1_000_000} s${if (video.hasAacAudio) " · AAC audio" else if (video.hasAudio) " · audio not kept" else ""}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(inspectStatus.value, style = MaterialTheme.typography.bodyMedium)
        if (inspectError.value.isNotEmpty()) {
            Text(inspectError.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        Text("Slow down", style = MaterialTheme.typography.titleSmall)
        ConnectedToggleGroup(listOf(2, 4, 8), factor.intValue, { factor.intValue = it }, labelOf = { "$it\u00d7" }, equalWidth = true)
        Text("Output frame rate", style = MaterialTheme.typography.titleSmall)
        ConnectedToggleGroup(listOf(24, 30, 60), fps.intValue, { fps.intValue = it }, labelOf = { "$it fps" }, equalWidth = true)
        info.value?.let { video ->
            val seconds = video.durationUs * factor.intValue / 1_000_000
            Text("About $seconds s of video, ${seconds * fps.intValue} frames", style = MaterialTheme.typography.bodySmall)
        }

        frame.value?.let { progress ->
            LinearProgressIndicator(progress = { progress.percent.coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth())
            // The remaining time is rounded up to whole seconds, for example 1500 ms shows as 2 s.
            progress.remainingMs?.let { Text("About ${(it + 999) / 1000} s left", style = MaterialTheme.typography.labelMedium) }
        }
        status.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

        // Generate is enabled only after a successful inspection that is not still running. busy
        // is passed separately.
        mediaOperationButton("Generate slow motion", info.value != null && !inspecting.value, busy.value) {
            // The suggested file name is the source's base name plus "_slowmo.mp4".
            save.launch("${baseName(picked.value?.let { displayName(context, it) })}_slowmo.mp4")
        }
        if (busy.value) {
            // The Cancel button appears only while an export is running.
            OutlinedButton(onClick = { job.value?.cancel() }, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }
}
