/*
 * Builds the video tools hub and the screen for one video tool. That screen picks a video, shows
 * the chosen tool's options and saves the result to a document the user creates. VideoToolScreen
 * keeps all option, progress and selection state in remembered holders. A pick stores the URI and,
 * for trim, frame and compress, starts a task with that URI and the duration or info holder. Save
 * opens the create-document launcher, whose callback passes those same holders to the tool's save
 * task. ToolOptions edits the holders directly, and clockTime formats the millisecond times it
 * shows.
 */
package unnamed

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MergeType
import androidx.compose.material.icons.filled.MusicVideo
import androidx.compose.material.icons.filled.PhotoSizeSelectLarge
import androidx.compose.material.icons.filled.SlowMotionVideo
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/** The tools of the video tools hub, in the order the hub lists them. */
enum class VideoTool(val title: String, val description: String, val icon: ImageVector) {
    /**
     * The hub lists the entries in declaration order, because VideoToolsHubScreen passes them as
     * they stand, so moving an entry moves it in the hub.
     */
    TRIM("Trim", "Keep part of a video", Icons.Default.ContentCut),
    COMPRESS("Compress", "Make a video smaller", Icons.Default.Compress),
    RESOLUTION("Resolution", "Change the picture size", Icons.Default.PhotoSizeSelectLarge),
    SPEED("Speed", "Speed up or slow down", Icons.Default.Speed),
    CONVERT("Convert to MP4", "Re-encode as H.264 and AAC", Icons.Default.SwapHoriz),
    EXTRACT_AUDIO("Extract audio", "Save the sound as .m4a", Icons.Default.MusicVideo),
    THUMBNAIL("Frame", "Save one frame as a picture", Icons.Default.Image),
    MERGE("Merge", "Join several videos into one", Icons.Default.MergeType),
    /**
     * VideoToolScreen hands this entry to SlowMotionScreen before creating any state, so the save
     * callback never acts on it.
     */
    SLOW_MOTION("Slow motion", "Smooth slow motion with generated in-between frames", Icons.Default.SlowMotionVideo),
}

@Composable
fun VideoToolsHubScreen(onToolSelected: (VideoTool) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Gives the shared hub the entries plus getters for title, description and icon; a tap reports
    // the VideoTool itself.
    mediaToolsHub("Video tools", VideoTool.entries.toList(), { it.title }, { it.description }, { it.icon }, onToolSelected, onBack, modifier)
}

/** One video tool; each runs through the tool's save task and reports in a snackbar. */
@Composable
fun VideoToolScreen(tool: VideoTool, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Returns before any remember or launcher call, so slow motion never creates this screen's
    // holders.
    if (tool == VideoTool.SLOW_MOTION) {
        SlowMotionScreen(onBack, modifier)
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val onMessage: (String) -> Unit = { message -> scope.launch { snackbarHostState.showSnackbar(message) } }
    // Merge reads pickedMany and every other tool reads picked. These holders use remember rather
    // than rememberSaveable, so they survive recomposition but not a configuration change.
    val picked = remember { mutableStateOf<Uri?>(null) }
    val pickedMany = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<Int?>(null) }
    // duration is treated as milliseconds, since clockTime divides it by 1000. range and frameAt
    // are fractions of it from 0 to 1.
    val duration = remember { mutableLongStateOf(0L) }
    val range = remember { mutableStateOf(0f..1f) }
    // The defaults match entries of the toggle groups: speed 2 is one of 0.5, 1.5, 2 and 4, and
    // height 720 is one of 480, 720 and 1080.
    val speed = remember { mutableFloatStateOf(2f) }
    val height = remember { mutableIntStateOf(720) }
    val info = remember { mutableStateOf<MediaEditor.Info?>(null) }
    val status = remember { mutableStateOf(MediaEditor.Status.MEDIUM) }
    val frameAt = remember { mutableFloatStateOf(0f) }

    // GetContent gives null when the user backs out, so nothing changes then. This callback
    // replaces picked but leaves range, frameAt and info as they are; only the trim, frame and
    // compress tasks receive the new URI.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            picked.value = uri
            scope.launch {
                when (tool) {
                    VideoTool.TRIM -> TrimPickTask(context, uri, duration, range).run()
                    VideoTool.THUMBNAIL -> ThumbnailPickTask(context, uri, duration).run()
                    VideoTool.COMPRESS -> PickVideoCoroutine(context, uri, info).run()
                    else -> Unit
                }
            }
        }
    }
    // An empty result, as from a cancelled picker, keeps the previous selection instead of
    // clearing it.
    val pickMany = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) pickedMany.value = uris
    }
    // The MIME type is fixed when the launcher is created: JPEG for a frame, MP4 audio for
    // extracted sound and MP4 video otherwise. The callback reads picked when the result arrives,
    // not at launch.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(if (tool == VideoTool.THUMBNAIL) "image/jpeg" else if (tool == VideoTool.EXTRACT_AUDIO) "audio/mp4" else "video/mp4")) { output ->
        val source = picked.value
        // A null output means the save dialog was cancelled, so no task runs.
        if (output == null) return@rememberLauncherForActivityResult
        scope.launch {
            when (tool) {
                VideoTool.MERGE -> MergeSaveCoroutine(context, output, onMessage, busy, progress, pickedMany).run()
                // Each single-source branch leaves the coroutine when no video is picked. The
                // range fractions become milliseconds: 0.25..0.75 on a 60_000 ms clip gives 15_000
                // and 45_000.
                VideoTool.TRIM -> TrimSaveTask(context, source ?: return@launch, (range.value.start * duration.longValue).toLong(),
                    (range.value.endInclusive * duration.longValue).toLong(), busy, progress, output, onMessage).run()
                VideoTool.SPEED -> SpeedSaveTask(context, source ?: return@launch, speed, busy, progress, output, onMessage).run()
                // The frame time is passed in microseconds: frameAt 0.5 on 8_000 ms gives 4_000
                // ms, times 1000 is 4_000_000.
                VideoTool.THUMBNAIL -> ThumbnailSaveTask(context, source ?: return@launch, (frameAt.floatValue * duration.longValue).toLong() * 1000, busy, output, onMessage).run()
                VideoTool.COMPRESS -> CompressSaveCoroutine(context, output, onMessage, busy, progress, info, source ?: return@launch, status, duration).run()
                // Keeps the when covering every entry, although this screen has already returned
                // for slow motion.
                VideoTool.SLOW_MOTION -> Unit
                VideoTool.RESOLUTION, VideoTool.CONVERT, VideoTool.EXTRACT_AUDIO -> {
                    val input = source ?: return@launch
                    // These three tools share one path. busy and progress are set before the
                    // export and cleared after it, and exportViaTempFile gets a file name whose
                    // extension matches the saved type. The block receives a path and each tool
                    // writes its output there.
                    busy.value = true
                    progress.value = 0
                    val onProgress: (Int) -> Unit = { progress.value = it }
                    val result = exportViaTempFile(context, output, if (tool == VideoTool.EXTRACT_AUDIO) "out.m4a" else "out.mp4") { path ->
                        when (tool) {
                            VideoTool.RESOLUTION -> MediaEditor.changeResolution(context, input, path, height.intValue, onProgress)
                            VideoTool.CONVERT -> ToolConvertTask().runConvert(context, input, path, onProgress)
                            else -> ToolExtractTask().runExtract(context, input, path, onProgress)
                        }
                    }
                    // Cleared on success and failure alike. fold turns the result into the
                    // snackbar text and falls back to "Failed" when the error has no message.
                    busy.value = false
                    progress.value = null
                    onMessage(result.fold({ "Saved" }, { it.message ?: "Failed" }))
                }
            }
        }
    }

    ToolScaffold(tool.title, tool.description, onBack, snackbarHostState, modifier) {
        // Merge shows the multi-picker and a strip of the picked videos; every other tool shows
        // one picker and a preview.
        if (tool == VideoTool.MERGE) {
            val uris = pickedMany.value
            PickFileButton(if (uris.isEmpty()) "Pick videos" else "${uris.size} videos selected", Icons.Default.VideoFile) { pickMany.launch("video/*") }
            if (uris.isNotEmpty()) MediaStrip(uris, MediaKind.VIDEO, 0) {}
        } else {
            val uri = picked.value
            PickFileButton(uri?.let { displayName(context, it) } ?: "Pick video", Icons.Default.VideoFile) { pick.launch("video/*") }
            // The preview is hidden while a task runs.
            if (uri != null && !busy.value) VideoPreview(uri)
        }
        ToolOptions(tool, duration.longValue, range, speed, height, info.value, status, frameAt)
        OperationProgress(progress.value)
        // Save is enabled with at least two videos for merge, or one picked video otherwise; the
        // button also receives busy.
        val ready = if (tool == VideoTool.MERGE) pickedMany.value.size >= 2 else picked.value != null
        mediaOperationButton("Save", ready, busy.value) {
            // The suggested name comes from the single picked file, so merge always suggests
            // merged.mp4. With base clip, speed suggests clip_speed.mp4 and a frame suggests
            // clip_frame.jpg.
            val base = baseName(picked.value?.let { displayName(context, it) })
            save.launch(
                when (tool) {
                    VideoTool.THUMBNAIL -> "${base}_frame.jpg"
                    VideoTool.EXTRACT_AUDIO -> "$base.m4a"
                    VideoTool.MERGE -> "merged.mp4"
                    else -> "${base}_${tool.name.lowercase()}.mp4"
                },
            )
        }
    }
}

/**
 * Draws only the given tool's controls and writes straight into the holders VideoToolScreen passes
 * in, so the save callback reads whatever is shown. Trim and frame show nothing until durationMs
 * is above zero.
 */
@Composable
private fun ToolOptions(
    tool: VideoTool,
    durationMs: Long,
    range: MutableState<ClosedFloatingPointRange<Float>>,
    speed: androidx.compose.runtime.MutableFloatState,
    height: androidx.compose.runtime.MutableIntState,
    info: MediaEditor.Info?,
    status: MutableState<MediaEditor.Status>,
    frameAt: androidx.compose.runtime.MutableFloatState,
) {
    when (tool) {
        VideoTool.TRIM -> if (durationMs > 0L) {
            // Shows the length kept: range 0.1..0.6 on 120_000 ms keeps 60_000 ms, shown as 1:00.
            Text("Keep ${clockTime(((range.value.endInclusive - range.value.start) * durationMs).toLong())}", style = MaterialTheme.typography.titleSmall)
            RangeSlider(value = range.value, onValueChange = { range.value = it })
        }
        VideoTool.SPEED -> ConnectedToggleGroup(listOf(0.5f, 1.5f, 2f, 4f), speed.floatValue, { speed.floatValue = it }, labelOf = { formatMultiplier(it) + "\u00d7" }, equalWidth = true)
        VideoTool.RESOLUTION -> ConnectedToggleGroup(listOf(480, 720, 1080), height.intValue, { height.intValue = it }, labelOf = { "${it}p" }, equalWidth = true)
        VideoTool.COMPRESS -> {
            // The size is coerced to at least zero before formatting, so a negative size shows as
            // zero.
            info?.let { Text("${it.width}×${it.height} · ${FormatHelper.formatFileSize(it.sizeBytes.coerceAtLeast(0L))}", style = MaterialTheme.typography.bodySmall) }
            ConnectedToggleGroup(MediaEditor.Status.entries, status.value, { status.value = it }, labelOf = { it.label }, equalWidth = true)
        }
        VideoTool.THUMBNAIL -> if (durationMs > 0L) {
            Text("At ${clockTime((frameAt.floatValue * durationMs).toLong())}", style = MaterialTheme.typography.titleSmall)
            Slider(value = frameAt.floatValue, onValueChange = { frameAt.floatValue = it })
        }
        else -> Unit
    }
}

/** 83_000 ms → "1:23"; an hour or more → "1:02:03". */
private fun clockTime(ms: Long): String {
    // Drops the leftover milliseconds, so 83_999 ms shows as 1:23. Hours appear only when present:
    // 3_723_000 ms is 1:02:03.
    val seconds = ms / 1000
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
