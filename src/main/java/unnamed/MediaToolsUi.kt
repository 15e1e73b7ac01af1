/*
 * Holds the composables and helpers shared by the media tool screens. A hub lays out tools as a
 * grid of cards, and each tool screen wraps its controls in ToolScaffold, which adds the same top
 * bar, a description and a snackbar host. The screens keep their own state and pass it into these
 * pieces: OperationProgress and mediaOperationButton show a running job, MediaStrip lists the
 * picked files, and the previews show the selected one. AudioPreview owns a MediaPlayer and a
 * main-thread Handler tied to its uri and releases both when it leaves or the uri changes.
 * displayName is used by the previews and the strip to label files.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shared parts of the media tool screens (audio tools, and the hubs). */

/** A hub: one card per tool; a locked tool still opens (its screen shows the lock). */
@Composable
fun <T> mediaToolsHub(
    title: String,
    tools: List<T>,
    titleOf: (T) -> String,
    descriptionOf: (T) -> String,
    iconOf: (T) -> ImageVector,
    onToolSelected: (T) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    isLocked: (T) -> Boolean = { false },
) {
    // The Scaffold's insets are added to the grid's own top and bottom padding, so cards can
    // scroll under the bars and still stop clear of them.
    Scaffold(
        modifier = modifier,
        topBar = { ToolTopBar(title, onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Dimens.screenPadding,
                top = padding.calculateTopPadding() + Dimens.itemGap,
                end = Dimens.screenPadding,
                bottom = padding.calculateBottomPadding() + Dimens.itemGap,
            ),
            verticalArrangement = Arrangement.spacedBy(Dimens.gridGap),
            horizontalArrangement = Arrangement.spacedBy(Dimens.gridGap),
        ) {
            // A locked tool only swaps its icon for a lock; selecting it still calls
            // onToolSelected.
            items(tools) { tool ->
                ToolCard(titleOf(tool), descriptionOf(tool), if (isLocked(tool)) Icons.Default.Lock else iconOf(tool)) {
                    onToolSelected(tool)
                }
            }
        }
    }
}

/**
 * Shared by the hub and ToolScaffold, so every tool screen has the same bar and back button.
 */
@Composable
internal fun ToolTopBar(title: String, onBack: () -> Unit) {
    TopBarContainer {
        TopAppBar(
            title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
            colors = topBarColors(),
        )
    }
}

/** One tool's screen: top bar, a scrolling column of [content] and a snackbar. */
@Composable
fun ToolScaffold(
    title: String,
    description: String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Scaffold padding is applied outside the scroll and the screen padding inside it, so the
    // content scrolls between the bars and still keeps its margin.
    Scaffold(
        modifier = modifier,
        topBar = { ToolTopBar(title, onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(Dimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemGap),
        ) {
            // The description always comes first, above the tool's own content.
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            content()
        }
    }
}

/** Shown instead of a tool that needs access the user doesn't have. */
@Composable
fun LockedToolContent(title: String, onUnlock: () -> Unit) {
    // Sized to the content width, so a screen can place it among its other controls.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.screenPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.itemGap),
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text("$title is a Pro tool", style = MaterialTheme.typography.titleMedium)
        Button(onClick = onUnlock) { Text("Unlock") }
    }
}

@Composable
fun PickFileButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    // At least 52 dp high, the same as mediaOperationButton.
    FilledTonalButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
        Icon(icon, contentDescription = null)
        // MiddleEllipsis keeps both the start and the end of a long file name, so the extension
        // stays visible.
        Text(label, modifier = Modifier.padding(start = Dimens.itemGap), maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
    }
}

/** A bar while a job runs: determinate once it reports a percentage. Nothing when [progress] is null. */
@Composable
fun OperationProgress(progress: Int?) {
    // Null means no job is running, and nothing is drawn.
    if (progress == null) return
    // Zero or less shows an indeterminate bar, for jobs that have not reported a percentage yet.
    if (progress <= 0) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    } else {
        // For example, 37 fills 0.37 of the bar; values above 100 fill the bar, but the label
        // shows the raw number.
        LinearProgressIndicator(progress = { progress.coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth())
        Text("$progress%", style = MaterialTheme.typography.labelMedium)
    }
}

/** The tool's main button; it shows a spinner while [busy]. */
@Composable
fun mediaOperationButton(label: String, enabled: Boolean, busy: Boolean, onClick: () -> Unit) {
    // Disabled while busy, so a second tap can't start the same job twice.
    Button(onClick = onClick, enabled = enabled && !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
        if (busy) CircularProgressIndicator(modifier = Modifier.padding(end = Dimens.itemGap).heightIn(max = 20.dp), strokeWidth = 2.dp)
        Text(label)
    }
}

/** Plays [uri] between [startMs] and [endMs] (whole file when null); [seekToMs] moves the start. */
@Composable
fun AudioPreview(
    uri: Uri,
    title: String? = null,
    startMs: Long? = null,
    endMs: Long? = null,
    seekToMs: Long? = null,
) {
    // Needed for MediaPlayer.create and displayName.
    val context = LocalContext.current
    var playing by remember(uri) { mutableStateOf(false) }
    // Null when the player can't be created, which disables the play button; remembered per uri,
    // so a new file gets a new player.
    val player = remember(uri) { runCatching { MediaPlayer.create(context, uri) }.getOrNull() }
    // Posts the delayed stop at endMs on the main thread, where the player is driven.
    val stopHandler = remember(uri) { android.os.Handler(android.os.Looper.getMainLooper()) }
    // Keyed on the player: leaving the screen or changing the uri cancels a pending stop and then
    // releases the player.
    DisposableEffect(player) { onDispose { stopHandler.removeCallbacksAndMessages(null); player?.release() } }
    // seekToMs takes precedence over startMs, and playback otherwise starts at 0.
    val from = seekToMs ?: startMs ?: 0L
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            enabled = player != null,
            onClick = {
                val mp = player ?: return@IconButton
                if (playing) {
                    // Clears a pending stop, so it can't fire after a later restart.
                    stopHandler.removeCallbacksAndMessages(null)
                    mp.pause()
                    playing = false
                } else {
                    stopHandler.removeCallbacksAndMessages(null)
                    // Every play starts again from the range start, not where the last pause left
                    // off.
                    mp.seekTo(from.toInt())
                    // Reaching the end of the file resets the icon to Play.
                    mp.setOnCompletionListener { playing = false }
                    mp.start()
                    playing = true
                    if (endMs != null) {
                        // Stop at the end of the kept range.
                        val stopAfter = (endMs - from).coerceAtLeast(0L)
                        stopHandler.postDelayed({
                            // Checks isPlaying so that a player already stopped is left alone.
                            if (mp.isPlaying) { mp.pause(); playing = false }
                        }, stopAfter)
                    }
                }
            },
        ) {
            Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (playing) "Pause" else "Play")
        }
        // Falls back from the given title to the provider's name and then to "Audio".
        Text(title ?: displayName(context, uri) ?: "Audio", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A still frame of the video at [uri]. */
@Composable
fun VideoPreview(uri: Uri) {
    val context = LocalContext.current
    // null until the frame is read on the IO dispatcher, and read again when the uri changes; any
    // failure leaves it null.
    val frame by produceState<Bitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                MediaMetadataRetriever().run {
                    try {
                        setDataSource(context, uri)
                        // Takes the frame at or near time zero, with the retriever's default
                        // option.
                        getFrameAtTime(0L)
                    } finally {
                        release()
                    }
                }
            }.getOrNull()
        }
    }
    // Nothing is drawn while the frame loads or if it can't be read.
    frame?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/** The picked files as numbered chips; the selected one is previewed. */
@Composable
fun MediaStrip(uris: List<Uri>, kind: MediaKind, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // Used only to look up each chip's display name.
    val context = LocalContext.current
    LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.itemGap)) {
        // Labels are 1-based, for example the first file shows as "1. name", and an empty name
        // leaves only the number.
        itemsIndexed(uris) { index, uri ->
            FilterChip(
                selected = index == selectedIndex,
                onClick = { onSelect(index) },
                label = { Text("${index + 1}. ${displayName(context, uri) ?: ""}", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingIcon = { Icon(if (kind == MediaKind.VIDEO) Icons.Default.VideoFile else Icons.Default.AudioFile, contentDescription = null) },
            )
        }
    }
}

/** The display name the provider gives [uri], or its last path segment. */
fun displayName(context: Context, uri: Uri): String? =
    runCatching {
        // Only the first row is read; a missing row or a null name gives null, and so does a query
        // that throws, and both fall back to the Uri's last path segment.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/')

/** [fileName] without its extension, for naming outputs; "output" when there is none. */
fun baseName(fileName: String?): String =
    fileName?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "output"

/** 1.5 → "1.5", 2.0 → "2". */
fun formatMultiplier(value: Float): String =
    if (value == value.toInt().toFloat()) value.toInt().toString() else String.format(Locale.US, "%.1f", value)
