/*
 * Compose screens for a set of audio tools: each lets the user pick a media file, preview it,
 * choose options and save a processed copy to a location picked through a create-document dialog.
 * AudioToolScreen chooses the tool for an AudioTool value, or the locked placeholder, and gives
 * every tool one callback that shows the result text in a shared snackbar. Every tool follows the
 * same path: its pick launcher stores the Uri and display name, and the action button opens the
 * save launcher with a suggested file name. The save callback then runs a suspend worker in a
 * coroutine, with busy and progress state set around the call, and passes the returned message to
 * the snackbar callback.
 */
package unnamed

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch

/**
 * Lists every AudioTool entry through mediaToolsHub. Title, description and icon are read from the
 * entry itself.
 */
@Composable
fun AudioToolsHubScreen(
    onToolSelected: (AudioTool) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    hasAccess: Boolean = false,
) {
    // Arguments are positional. The last lambda is the same test that AudioToolScreen uses to
    // decide whether a tool shows the locked placeholder.
    mediaToolsHub(
        "Audio tools",
        AudioTool.entries.toList(),
        { it.title },
        { it.description },
        { it.icon },
        onToolSelected,
        onBack,
        modifier,
        { it.isEnabled() && !hasAccess },
    )
}

@Composable
fun AudioToolScreen(
    tool: AudioTool,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    hasAccess: Boolean = false,
    onUnlock: () -> Unit = {},
) {
    // The snackbar state is remembered here and handed to ToolScaffold, so any tool can show a
    // message without owning a snackbar host.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // showSnackbar suspends until the snackbar is dismissed, so each message gets its own
    // coroutine and the calling tool is not held up.
    val showMessage: (String) -> Unit = { message ->
        scope.launch { snackbarHostState.showSnackbar(message) }
    }
    // Locked only when isEnabled() returns true and hasAccess is false; every other combination
    // opens the tool itself.
    if (tool.isEnabled() && !hasAccess) {
        // Without access the tool only shows its locked placeholder
        ToolScaffold(tool.title, tool.description, onBack, snackbarHostState, modifier) {
            LockedToolContent(tool.title, onUnlock)
        }
    } else {
        ToolScaffold(tool.title, tool.description, onBack, snackbarHostState, modifier) {
            // Every tool receives the same showMessage callback, so worker results all end up in
            // the one snackbar.
            when (tool) {
                AudioTool.EXTRACT -> ExtractAudioTool(showMessage)
                AudioTool.TRIM -> AudioTrimTool(showMessage)
                AudioTool.MERGE -> AudioMergeTool(showMessage)
                AudioTool.CONVERT -> AudioConvertTool(showMessage)
                AudioTool.VOLUME -> AudioVolumeTool(showMessage)
                AudioTool.TAGS -> AudioTagsTool(showMessage)
            }
        }
    }
}

/**
 * Extracts the audio track from a picked video and saves it as an .m4a document, reporting
 * progress while the work runs.
 */
@Composable
fun ExtractAudioTool(onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var fileName by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<Int?>(null) }
    // A cancelled picker returns null, which leaves the earlier selection unchanged.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pickedUri = uri
            fileName = displayName(context, uri)
        }
    }
    // The MIME type is fixed when the launcher is registered. The callback reads pickedUri at the
    // moment the save dialog returns, not when it was opened.
    val saveLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/mp4")) { outputUri ->
            val source = pickedUri
            // Nothing happens if the user cancels the save dialog (null output) or no source has
            // been picked.
            if (outputUri != null && source != null) {
                scope.launch {
                    // busy and progress are set before the worker starts, so the button and
                    // preview react at once. progress goes back to null before the message is
                    // shown, which clears the progress indicator.
                    busy = true
                    progress = 0
                    val message = extractAudio(context, source, outputUri) { progress = it }
                    progress = null
                    busy = false
                    onMessage(message)
                }
            }
        }
    PickFileButton(fileName ?: "Pick video", Icons.Default.VideoFile) { pickLauncher.launch("video/*") }
    val uri = pickedUri
    if (uri != null) {
        // The preview is removed while the worker reads the same source.
        if (!busy) {
            VideoPreview(uri)
        }
    }
    OperationProgress(progress)
    // Enabled once a video is picked; busy is passed separately so the button can reflect a
    // running job.
    mediaOperationButton("Extract & save (.m4a)", pickedUri != null, busy) {
        saveLauncher.launch(baseName(fileName) + ".m4a")
    }
}

/**
 * Trims a picked audio file to a range chosen on a RangeSlider and saves the kept part as .m4a.
 */
@Composable
fun AudioTrimTool(onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var fileName by remember { mutableStateOf<String?>(null) }
    // Zero means no usable duration. It hides the slider, disables the button and blocks the save
    // callback.
    var durationMs by remember { mutableLongStateOf(0L) }
    // Fractions of the duration, not milliseconds; they are converted wherever a time is needed.
    var range by remember { mutableStateOf(0f..1f) }
    // Records which slider handle moved last, so the preview knows where to seek. It is null until
    // the user drags a handle.
    var movedHandle by remember { mutableStateOf<TrimBoundary?>(null) }
    var busy by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<Int?>(null) }
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pickedUri = uri
            fileName = displayName(context, uri)
            // Forgets the previous handle so the preview does not seek in the new file before the
            // user touches the slider.
            movedHandle = null
            // The duration is read off the main thread, and the range is reset to the whole file
            // only after the read returns.
            scope.launch {
                durationMs = readDurationMs(context, uri)
                range = 0f..1f
            }
        }
    }
    val saveLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/mp4")) { outputUri ->
            val source = pickedUri
            if (outputUri != null && source != null && durationMs > 0L) {
                // Example: with durationMs 180000 and range 0.25..0.5, startMs is 45000 and endMs
                // is 90000; toLong truncates any fraction of a millisecond. Both values are fixed
                // before the coroutine starts.
                val startMs = (range.start * durationMs).toLong()
                val endMs = (range.endInclusive * durationMs).toLong()
                scope.launch {
                    busy = true
                    progress = 0
                    val message = trimAudio(context, source, outputUri, startMs, endMs) { progress = it }
                    progress = null
                    busy = false
                    onMessage(message)
                }
            }
        }
    PickFileButton(fileName ?: "Pick audio", Icons.Default.AudioFile) { pickLauncher.launch("audio/*") }
    // Same conversion as the save callback, recomputed on every recomposition so the preview
    // follows the slider.
    val rangeStartMs = (range.start * durationMs).toLong()
    val rangeEndMs = (range.endInclusive * durationMs).toLong()
    val uri = pickedUri
    if (uri != null) {
        if (!busy) {
            val hasDuration = durationMs > 0L
            // The preview jumps to the handle that was moved last
            val seekMs = when (movedHandle) {
                null -> null
                TrimBoundary.START -> rangeStartMs
                TrimBoundary.END -> rangeEndMs
            }
            // The start, end and seek bounds are given only when the duration is known; otherwise
            // the preview gets null for all three.
            AudioPreview(
                uri,
                title = fileName,
                startMs = if (hasDuration) rangeStartMs else null,
                endMs = if (hasDuration) rangeEndMs else null,
                seekToMs = if (hasDuration) seekMs else null,
            )
        }
    }
    if (durationMs > 0L) {
        Text("Keep the selected range", style = MaterialTheme.typography.titleSmall)
        RangeSlider(
            value = range,
            onValueChange = { newRange ->
                movedHandle = movedBoundary(range, newRange, movedHandle)
                range = newRange
            },
            valueRange = 0f..1f,
        )
        Text(
            stringResource(R.string.trim_range_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    OperationProgress(progress)
    mediaOperationButton("Trim & save (.m4a)", pickedUri != null && durationMs > 0L, busy) {
        saveLauncher.launch(baseName(fileName) + "_trimmed.m4a")
    }
}

/**
 * Joins two or more picked audio files into one .m4a, in the order the picker returned them. A
 * strip lets the user choose which file to preview.
 */
@Composable
fun AudioMergeTool(onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var audioUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<Int?>(null) }
    // A new pick replaces the whole list rather than adding to it, and selection goes back to the
    // first file.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            audioUris = uris
            selectedIndex = 0
        }
    }
    val saveLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/mp4")) { outputUri ->
            if (outputUri != null && audioUris.size >= 2) {
                scope.launch {
                    busy = true
                    progress = 0
                    val message = mergeAudio(context, audioUris, outputUri) { progress = it }
                    progress = null
                    busy = false
                    onMessage(message)
                }
            }
        }
    val pickLabel = if (audioUris.isEmpty()) "Pick audio files" else "${audioUris.size} files selected"
    PickFileButton(pickLabel, Icons.Default.AudioFile) { pickLauncher.launch("audio/*") }
    if (audioUris.isNotEmpty()) {
        // Keeps the index inside the current list before it is used to read a Uri; for example,
        // index 5 in a 3-item list becomes 2.
        val index = selectedIndex.coerceIn(0, audioUris.lastIndex)
        if (!busy) {
            AudioPreview(audioUris[index])
        }
        // Tapping an item in the strip only changes which file is previewed; the merge order stays
        // the same.
        MediaStrip(audioUris, MediaKind.AUDIO, index, { selectedIndex = it })
    }
    Text(
        "Files join in the order selected.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    OperationProgress(progress)
    mediaOperationButton("Merge & save (.m4a)", audioUris.size >= 2, busy) {
        saveLauncher.launch("merged.m4a")
    }
}

/**
 * Converts a picked audio file to either M4A (AAC) or WAV, depending on a two-option toggle.
 */
@Composable
fun AudioConvertTool(onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var fileName by remember { mutableStateOf<String?>(null) }
    var toWav by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<Int?>(null) }
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pickedUri = uri
            fileName = displayName(context, uri)
        }
    }
    // Two launchers are needed because each CreateDocument contract is bound to one MIME type.
    // This one is used for M4A, wavLauncher for WAV.
    val m4aLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/mp4")) { outputUri ->
            val source = pickedUri
            if (outputUri != null && source != null) {
                scope.launch {
                    busy = true
                    progress = 0
                    val message = convertToM4a(context, source, outputUri) { progress = it }
                    progress = null
                    busy = false
                    onMessage(message)
                }
            }
        }
    val wavLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/wav")) { outputUri ->
            val source = pickedUri
            if (outputUri != null && source != null) {
                scope.launch {
                    busy = true
                    progress = 0
                    val message = convertToWav(context, source, outputUri) { progress = it }
                    progress = null
                    busy = false
                    onMessage(message)
                }
            }
        }
    PickFileButton(fileName ?: "Pick audio", Icons.Default.AudioFile) { pickLauncher.launch("audio/*") }
    val uri = pickedUri
    if (uri != null) {
        if (!busy) {
            AudioPreview(uri, title = fileName)
        }
    }
    Text("Output format", style = MaterialTheme.typography.titleSmall)
    // false stands for M4A and true for WAV; the same Boolean later chooses the launcher and the
    // file extension.
    ConnectedToggleGroup(
        items = listOf(false, true),
        selected = toWav,
        onSelect = { toWav = it },
        labelOf = { if (it) "WAV" else "M4A (AAC)" },
        equalWidth = true,
    )
    OperationProgress(progress)
    // Both formats share one button; toWav is read when the button is pressed, and that picks the
    // launcher and suggested name.
    mediaOperationButton("Convert & save", pickedUri != null, busy) {
        val baseFileName = baseName(fileName)
        if (toWav) {
            wavLauncher.launch(baseFileName + ".wav")
        } else {
            m4aLauncher.launch(baseFileName + ".m4a")
        }
    }
}

/**
 * Multiplies the loudness of a picked audio file by a chosen gain and saves the result as .m4a.
 */
@Composable
fun AudioVolumeTool(onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var fileName by remember { mutableStateOf<String?>(null) }
    // Starts at 2.0, one of the toggle items, so one option is selected from the start.
    var gain by remember { mutableFloatStateOf(2.0f) }
    var busy by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<Int?>(null) }
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pickedUri = uri
            fileName = displayName(context, uri)
        }
    }
    val saveLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/mp4")) { outputUri ->
            val source = pickedUri
            if (outputUri != null && source != null) {
                scope.launch {
                    busy = true
                    progress = 0
                    // gain is read when the coroutine runs, which is right after the save dialog
                    // returns.
                    val message = boostVolume(context, source, outputUri, gain) { progress = it }
                    progress = null
                    busy = false
                    onMessage(message)
                }
            }
        }
    PickFileButton(fileName ?: "Pick audio", Icons.Default.AudioFile) { pickLauncher.launch("audio/*") }
    val uri = pickedUri
    if (uri != null) {
        if (!busy) {
            AudioPreview(uri, title = fileName)
        }
    }
    Text("Gain", style = MaterialTheme.typography.titleSmall)
    // Labels read like "1.5×"; the number text comes from formatMultiplier.
    ConnectedToggleGroup(
        items = listOf(1.5f, 2.0f, 3.0f, 4.0f),
        selected = gain,
        onSelect = { gain = it },
        labelOf = { formatMultiplier(it) + "\u00d7" },
        equalWidth = true,
    )
    Text(
        "Boosting can clip loud parts.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    OperationProgress(progress)
    mediaOperationButton("Boost & save (.m4a)", pickedUri != null, busy) {
        saveLauncher.launch(baseName(fileName) + "_louder.m4a")
    }
}

/**
 * Reads the tags of a picked audio file into editable fields and writes them to a new file.
 * Id3TagHelper.canWrite, applied to the display name, decides whether saving is allowed.
 */
@Composable
fun AudioTagsTool(onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var fileName by remember { mutableStateOf<String?>(null) }
    // Holds the edited tags. Each field change replaces the whole object through copy, so Compose
    // sees a new state value.
    var tags by remember { mutableStateOf(Id3TagHelper.AudioTags()) }
    var loading by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pickedUri = uri
            fileName = displayName(context, uri)
            // loading keeps the fields and the save button hidden or disabled until the read
            // finishes, so the loaded tags are not mixed with edits made in the meantime.
            scope.launch {
                loading = true
                tags = readAudioTags(context, uri)
                loading = false
            }
        }
    }
    // The output is always registered as audio/mpeg and named with a .mp3 suffix, matching the
    // only writable format noted on screen.
    val saveLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/mpeg")) { outputUri ->
            val source = pickedUri
            if (outputUri != null && source != null) {
                scope.launch {
                    saving = true
                    // Unlike the other tools, there is no progress callback; only saving marks the
                    // job as running.
                    val message = writeAudioTags(context, source, outputUri, tags)
                    saving = false
                    onMessage(message)
                }
            }
        }
    // False while no file is picked, because fileName is null.
    val canWrite = fileName?.let { Id3TagHelper.canWrite(it) } ?: false
    PickFileButton(fileName ?: "Pick audio", Icons.Default.AudioFile) { pickLauncher.launch("audio/*") }
    val uri = pickedUri
    if (uri != null) {
        // The preview hides only while saving, not while tags are loading.
        if (!saving) {
            AudioPreview(uri, title = fileName)
        }
    }
    if (pickedUri != null && !loading) {
        if (!canWrite) {
            Text(
                "These details can be read but not saved for this format. Only MP3 files can be written.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        TagField("Title", tags.title) { tags = tags.copy(title = it) }
        TagField("Artist", tags.artist) { tags = tags.copy(artist = it) }
        TagField("Album", tags.album) { tags = tags.copy(album = it) }
        TagField("Album artist", tags.albumArtist) { tags = tags.copy(albumArtist = it) }
        TagField("Genre", tags.genre) { tags = tags.copy(genre = it) }
        TagField("Year", tags.year, digitsOnly = true) { value ->
            tags = tags.copy(year = value.filter { it.isDigit() }.take(4))
        }
        TagField("Track number", tags.track, digitsOnly = true) { value ->
            tags = tags.copy(track = value.filter { it.isDigit() }.take(4))
        }
        TagField("Comment", tags.comment) { tags = tags.copy(comment = it) }
        Text(
            "Artwork and any other details already in the file are kept. Leave a box empty to remove it.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Disabled while tags load and for formats that canWrite rejects; saving marks the button as
    // busy.
    mediaOperationButton("Save as new file (.mp3)", canWrite && !loading, saving) {
        saveLauncher.launch(baseName(fileName) + "_tagged.mp3")
    }
}

/**
 * A single-line, full-width text field. digitsOnly changes only the keyboard type, so callers that
 * need digits only must filter the text in onValueChange, as the year and track fields do.
 */
@Composable
fun TagField(
    label: String,
    value: String,
    digitsOnly: Boolean = false,
    onValueChange: (String) -> Unit,
) {
    // KeyboardType.Number asks the on-screen keyboard for digits but does not stop other
    // characters from being pasted or typed.
    val keyboardOptions = if (digitsOnly) {
        KeyboardOptions(keyboardType = KeyboardType.Number)
    } else {
        KeyboardOptions.Default
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = keyboardOptions,
        singleLine = true,
    )
}
