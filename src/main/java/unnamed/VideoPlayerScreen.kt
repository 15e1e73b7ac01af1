/*
 * Shows one video full screen with an ExoPlayer and layers controls, gesture feedback and a track
 * picker over it. The player and most per-video state are remembered under currentPath, so moving
 * to another video of the folder rebuilds them, while the lock, speed and panel flags carry over.
 * The seek states (pending target, posRef, seekRunning and their counters) are handed to the
 * player listener, the tap and drag handlers and seekPlayerTo, which all read and write the same
 * instances. A 250 ms loop copies the player's position into posRef while no seek, scrub or drag
 * seek is under way, and the seek bar and time labels draw from posRef.
 */
package unnamed

import android.app.Activity
import android.app.PictureInPictureParams
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.util.Rational
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Speeds offered in the speed menu, each labelled by its Float text, so 1f shows as "1.0x" and
 * 0.5f as "0.5x".
 */
private val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * Full-screen video player: double tap on the sides seeks 10 s, in the middle zooms; pinch zooms
 * and pans; the scrubber shows frame previews; tracks and subtitles, speed, previous and next video
 * of the folder, picture-in-picture, a control lock, and the position kept for resuming.
 */
@Composable
fun VideoPlayerScreen(path: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Null when the context is not an Activity; picture-in-picture and the drag gestures then stay
    // off.
    val activity = context as? Activity
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Starts from the current settings so the first frame already knows whether resuming is on.
    val settings by container.settings.settings.collectAsStateWithLifecycle(container.settings.currentSettings)
    // Looked up with the video's path as key when a player is built.
    val saver = remember(context) { PlaybackPositionStore(context.applicationContext) }

    // Starts at the opened path and is replaced by previous/next and swipe navigation; a new path
    // argument resets it.
    var currentPath by remember(path) { mutableStateOf(path) }
    // Recomputed only when the opened path changes, not when currentPath moves within the same
    // folder.
    val siblings by produceState(emptyList<String>(), path) {
        // A content Uri has no folder to list, so such a video has no previous or next.
        value = if (path.startsWith("content://")) emptyList() else withContext(Dispatchers.IO) { folderVideosCoroutine(path).invoke(this) }
    }
    // The path doubles as the media id and as the key of the saved position.
    val stableKey = currentPath
    // Content Uris are parsed as they are; anything else is taken as a file path.
    val videoUri = remember(currentPath) {
        if (currentPath.startsWith("content://")) Uri.parse(currentPath) else Uri.fromFile(File(currentPath))
    }
    val title = remember(currentPath) { RouteNameResolver.displayName(currentPath) }

    // Every state remembered under currentPath starts over when another video opens, so a new
    // video begins unzoomed, with no pending seek and with the spinner showing.
    val isPlaying = remember(currentPath) { mutableStateOf(false) }
    val pendingSeek = remember(currentPath) { mutableStateOf<Long?>(null) }
    val posRef = remember(currentPath) { mutableLongStateOf(0L) }
    val seekRunning = remember(currentPath) { mutableStateOf(false) }
    val seekTarget = remember(currentPath) { mutableLongStateOf(0L) }
    val seekCount = remember(currentPath) { mutableIntStateOf(0) }
    val seekStart = remember(currentPath) { mutableLongStateOf(0L) }
    val seekElapsed = remember(currentPath) { mutableLongStateOf(0L) }
    val seekLabel = remember(currentPath) { mutableStateOf("") }
    // Starts true so the spinner shows before the player has reported any state.
    val buffering = remember(currentPath) { mutableStateOf(true) }
    val playerDur = remember(currentPath) { mutableLongStateOf(0L) }
    val tracks = remember(currentPath) { mutableStateOf(Tracks.EMPTY) }
    val triedFallback = remember(currentPath) { mutableStateOf(false) }
    // Once set, the spinner is hidden and this message takes the centre instead.
    val playbackError = remember(currentPath) { mutableStateOf<String?>(null) }
    val zoom = remember(currentPath) { mutableFloatStateOf(1f) }
    val pan = remember(currentPath) { mutableStateOf(Offset.Zero) }
    // These states are not keyed, so revealed controls, the open panel, the lock and the gesture
    // flag survive a switch to another video.
    val ctlReveal = remember { mutableStateOf(true) }
    val panelOpen = remember { mutableStateOf(false) }
    val gestureActive = remember { mutableStateOf(false) }
    val lockedState = remember { mutableStateOf(false) }
    // A delegate over lockedState, so this screen and the drag handler, which gets lockedState
    // itself, share one lock.
    var isLocked by lockedState
    // 16:9 until the player reports the real video size.
    var aspectRatio by remember(currentPath) { mutableFloatStateOf(16f / 9f) }
    // Kept across videos; each new player is set to it when its listeners are attached.
    var speed by remember { mutableFloatStateOf(1f) }
    var showSpeedMenu by remember { mutableStateOf(false) }
    var showTracks by remember { mutableStateOf(false) }
    var scrubbing by remember { mutableStateOf(false) }
    // Drags on the picture: seek (horizontal), brightness (left half) and volume (right half).
    val dragMode = remember { mutableStateOf(DragMode.NONE) }
    // True while a drag is seeking; it pauses the position loop and makes the centre label show
    // the drag position and preview frame.
    val dragSeeking = remember { mutableStateOf(false) }
    // A message such as "This is the last video"; while set it overrides the drag position label.
    val dragLabel = remember { mutableStateOf<String?>(null) }
    // May be null, and then the drag gestures are not installed and maxVolume is 0.
    val audioManager = remember(context) { context.getSystemService(AudioManager::class.java) }
    val maxVolume = remember(audioManager) { audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 0 }
    // Starts at the stream's current level as a fraction, e.g. 9 of 15 gives 0.6; 0.5 when the
    // level can't be read.
    val volume = remember(audioManager) {
        mutableFloatStateOf(if (audioManager != null && maxVolume > 0) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume else 0.5f)
    }
    // A negative screenBrightness means the window follows the system setting, so the level starts
    // at 0.5 then.
    val brightness = remember(activity) {
        mutableFloatStateOf(activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f)
    }

    // One player per video; the resume setting is read once here, so changing it later does not
    // affect a player already built.
    val player = remember(currentPath) {
        // A saved position is used only when resuming is on; an ended video saved none.
        val resumeAt = if (settings.videoResume) saver.load(stableKey) else 0L
        ExoPlayer.Builder(context).build().apply {
            // The second argument is the start position in ms, 0 to play from the beginning.
            setMediaItem(MediaItem.Builder().setMediaId(stableKey).setUri(videoUri).build(), resumeAt)
            prepare()
            // Starts playing as soon as preparation allows.
            playWhenReady = true
        }
    }
    val seekPreview = remember(currentPath) {
        // The file path is passed only for files; for content Uris it is null.
        SeekPreviewProvider(context, videoUri, currentPath.takeUnless { it.startsWith("content://") })
    }
    // Each preview provider is closed when its video is left or the screen goes away.
    DisposableEffect(seekPreview) { onDispose { seekPreview.close() } }
    // The latest preview frame, shown above the scrubber or under the drag label.
    val previewFrame by seekPreview.frameFlow.collectAsStateWithLifecycle()

    // Keyed on the player, so listeners are attached once per video and this effect is disposed
    // before the next player's effect runs.
    DisposableEffect(player) {
        val listener = PlayerListener(
            player, isPlaying, pendingSeek, posRef, seekRunning, seekTarget, seekCount, seekElapsed, saver,
            stableKey, buffering, playerDur, tracks, videoUri, scope, triedFallback, playbackError, context,
        )
        val sizeListener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    // Width times the pixel aspect, divided by height, kept within 0.25 to 4: 1920
                    // by 1080 with square pixels gives about 1.78.
                    aspectRatio = (videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height).coerceIn(0.25f, 4f)
                }
            }
        }
        player.addListener(listener)
        player.addListener(sizeListener)
        // Reapplies the speed chosen for an earlier video.
        player.setPlaybackSpeed(speed)
        // Captures the resume setting, the store and the key now, for use at disposal.
        val release = PlayerDisposable(settings.videoResume, saver, stableKey, player, listener, pendingSeek)
        // The size listener is removed here; the rest is handed to release.
        onDispose {
            player.removeListener(sizeListener)
            release.dispose()
        }
    }

    // The seek bar follows the player while no seek is pending.
    LaunchedEffect(player) {
        // Runs until the player changes and this effect is cancelled.
        while (true) {
            // Skipped during a pending seek, a scrub or a drag seek so the bar keeps showing the
            // target; negative positions read as 0.
            if (pendingSeek.value == null && !scrubbing && !dragSeeking.value) posRef.longValue = player.currentPosition.coerceAtLeast(0L)
            delay(250L)
        }
    }
    // The seek label of a double tap shows briefly.
    LaunchedEffect(seekLabel.value) {
        // A new label restarts the effect and its 700 ms wait, so quick repeated taps keep the
        // label on screen.
        if (seekLabel.value.isNotEmpty()) {
            delay(700L)
            seekLabel.value = ""
        }
    }
    // The message of a swipe past the first or last video shows briefly.
    LaunchedEffect(dragLabel.value) {
        // The label is left alone when it appears during a drag.
        if (dragLabel.value != null && dragMode.value == DragMode.NONE) {
            delay(1500L)
            dragLabel.value = null
        }
    }
    // Controls hide themselves after a few seconds of playback.
    LaunchedEffect(ctlReveal.value, isPlaying.value) {
        // Pausing cancels the countdown, so controls stay up while paused.
        if (ctlReveal.value && isPlaying.value) {
            delay(3500L)
            ctlReveal.value = false
        }
    }

    // Nothing happens when index + offset falls outside the list; the Next button is disabled when
    // currentPath is not in the list, where index would be -1.
    fun openSibling(offset: Int) {
        val index = siblings.indexOf(currentPath)
        val next = siblings.getOrNull(index + offset) ?: return
        // Setting currentPath rebuilds the player and its state for that video.
        currentPath = next
    }

    // Picture-in-picture exists from API 26 and needs an Activity.
    fun enterPip() {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // The ratio to thousandths, e.g. 1.777 becomes 1777/1000.
        val raw = Rational((aspectRatio * 1000).toInt(), 1000)
        // The platform accepts ratios between 100:239 and 239:100, so wider or taller videos are
        // clamped to those ends; a ratio of 4 enters as 239:100.
        val ratio = when {
            raw > Rational(239, 100) -> Rational(239, 100)
            raw < Rational(100, 239) -> Rational(100, 239)
            else -> raw
        }
        // A failure to enter is ignored and playback continues in place.
        runCatching { activity.enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(ratio).build()) }
    }

    // While locked, Back only brings the unlock button back instead of leaving the screen.
    BackHandler(enabled = isLocked) { ctlReveal.value = true }

    // The tap, pinch and drag handlers get the same zoom, pan and seek states that the surface and
    // the overlays read.
    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(player, SeekTapHandler(
                player, panelOpen, posRef, seekCount, pendingSeek, seekRunning, seekTarget, seekStart, seekElapsed,
                seekLabel, zoom, pan, ctlReveal,
            ))
            .pointerInput(player, GestureSeekHandler(panelOpen, gestureActive, zoom, pan))
            .then(
                if (activity != null && audioManager != null) {
                    // The next and previous paths are null at the ends of the list and are passed
                    // with the two messages for those ends.
                    val index = siblings.indexOf(currentPath)
                    // A swipe to the left opens the next video, to the right the previous one.
                    Modifier.pointerInput(player, siblings, VideoGestureHandler(
                        player, dragMode, brightness, volume, gestureActive,
                        siblings.getOrNull(index + 1), siblings.getOrNull(index - 1).takeIf { index > 0 },
                        "This is the last video", "This is the first video",
                        seekPreview, rememberUpdatedState(siblings), rememberUpdatedState<((String) -> Unit)?> { currentPath = it }, dragLabel,
                        posRef, playerDur, seekCount, pendingSeek, seekRunning, seekTarget, seekStart, dragSeeking,
                        true, lockedState, zoom, activity, brightness, audioManager, maxVolume, volume,
                    ))
                } else {
                    // Without an Activity or an AudioManager no drag gestures are installed.
                    Modifier
                },
            ),
    ) {
        // The one SurfaceView is handed to the player on each update.
        AndroidView(
            factory = { SurfaceView(it) },
            update = { player.setVideoSurfaceView(it) },
            modifier = Modifier
                .align(Alignment.Center)
                .aspectRatio(aspectRatio)
                .graphicsLayer {
                    // Read inside the layer block, so zoom and pan changes redo the layer without
                    // recomposing the screen.
                    scaleX = zoom.floatValue
                    scaleY = zoom.floatValue
                    translationX = pan.value.x
                    translationY = pan.value.y
                },
        )
        // The spinner gives way to the error text once there is one.
        if (buffering.value && playbackError.value == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        playbackError.value?.let {
            Text(it, color = Color.White, modifier = Modifier.align(Alignment.Center).padding(24.dp))
        }
        // A drag message wins; otherwise during a drag seek the position is shown in whole
        // seconds.
        val dragText = dragLabel.value ?: if (dragSeeking.value) formatDuration(posRef.longValue / 1000) else null
        if (dragText != null) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                val frame = previewFrame
                // The frame shows only while drag seeking, not under a plain message.
                if (dragSeeking.value && frame != null) {
                    Image(frame.bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.width(160.dp))
                }
                Surface(color = Color.Black.copy(alpha = 0.6f), contentColor = Color.White, shape = MaterialTheme.shapes.medium) {
                    Text(dragText, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                }
            }
        }
        if (seekLabel.value.isNotEmpty()) {
            Surface(
                modifier = Modifier.align(Alignment.Center),
                color = Color.Black.copy(alpha = 0.6f),
                contentColor = Color.White,
                shape = MaterialTheme.shapes.medium,
            ) { Text(seekLabel.value, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
        }
        // While locked only the unlock button appears, and only while controls are revealed;
        // tapping it unlocks.
        if (ctlReveal.value && isLocked) {
            Surface(
                onClick = { isLocked = false },
                modifier = Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(24.dp),
                color = Color.Black.copy(alpha = 0.6f),
                contentColor = Color.White,
                shape = MaterialTheme.shapes.extraLarge,
                content = VideoPlayerComposables.unlockContent,
            )
        }
        // The full overlay, shown only when revealed and not locked.
        if (ctlReveal.value && !isLocked) {
            Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).safeDrawingPadding()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack, content = VideoPlayerComposables.backContent)
                    Text(title, color = Color.White, maxLines = 1, modifier = Modifier.weight(1f))
                    Box {
                        // A chosen speed is applied to the player and kept in speed for later
                        // videos.
                        IconButton(onClick = { showSpeedMenu = true }) { Icon(Icons.Rounded.Speed, contentDescription = "Speed") }
                        DropdownMenu(expanded = showSpeedMenu, onDismissRequest = { showSpeedMenu = false }) {
                            PLAYBACK_SPEEDS.forEach { value ->
                                DropdownMenuItem(
                                    text = { Text("${value}x") },
                                    onClick = {
                                        speed = value
                                        player.setPlaybackSpeed(value)
                                        showSpeedMenu = false
                                    },
                                )
                            }
                        }
                    }
                    // panelOpen is shared with the tap and pinch handlers while the track sheet is
                    // up.
                    IconButton(onClick = { showTracks = true; panelOpen.value = true }, content = VideoPlayerComposables.languageContent)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Shown only on API 26 and up, matching the check in enterPip.
                        IconButton(onClick = { enterPip() }, content = VideoPlayerComposables.iconContent)
                    }
                    // Locking hides this overlay at once, leaving only the unlock button while
                    // controls are revealed.
                    IconButton(onClick = { isLocked = true }) { Icon(Icons.Rounded.Lock, contentDescription = "Lock controls") }
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val tint = Color.White
                        // Disabled on the first video and when the current path is not in the
                        // list.
                        IconButton(onClick = { openSibling(-1) }, enabled = siblings.indexOf(currentPath) > 0) {
                            Icon(Icons.Rounded.SkipPrevious, contentDescription = "Previous video", tint = tint)
                        }
                        // seekPlayerTo clamps the target, so 10 s back from 4 s lands at 0.
                        IconButton(onClick = {
                            seekPlayerTo(posRef, player, seekCount, pendingSeek, seekRunning, seekTarget, seekStart, seekElapsed, player.currentPosition - 10_000)
                        }, content = VideoPlayerComposables.back10Content)
                        // Acts on the player's own playing state, while the icon follows the
                        // isPlaying state.
                        IconButton(onClick = { if (player.isPlaying) player.pause() else player.play() }) {
                            Icon(
                                if (isPlaying.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                contentDescription = if (isPlaying.value) "Pause" else "Play",
                                tint = tint,
                            )
                        }
                        // Past the end the target is clamped to the duration once the player knows
                        // it.
                        IconButton(onClick = {
                            seekPlayerTo(posRef, player, seekCount, pendingSeek, seekRunning, seekTarget, seekStart, seekElapsed, player.currentPosition + 10_000)
                        }, content = VideoPlayerComposables.forward10Content)
                        val index = siblings.indexOf(currentPath)
                        // Needs a known index below the last; a path outside the list gives -1 and
                        // disables it.
                        IconButton(onClick = { openSibling(1) }, enabled = index >= 0 && index < siblings.lastIndex) {
                            Icon(Icons.Rounded.SkipNext, contentDescription = "Next video", tint = tint)
                        }
                    }
                }
                val frame = previewFrame
                // The preview frame appears above the scrubber only during a scrub.
                if (scrubbing && frame != null) {
                    Image(
                        frame.bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.align(Alignment.CenterHorizontally).width(160.dp),
                    )
                }
                // While scrubbing only posRef and the preview move; the player seeks once, on
                // release, to the last dragged position.
                Scrubber(
                    positionMs = posRef.longValue,
                    durationMs = playerDur.longValue,
                    onStart = { scrubbing = true },
                    onSeek = { target ->
                        posRef.longValue = target
                        seekPreview.seekTo(target)
                    },
                    onEnd = {
                        scrubbing = false
                        seekPreview.clearCurrentFrame()
                        seekPlayerTo(posRef, player, seekCount, pendingSeek, seekRunning, seekTarget, seekStart, seekElapsed, posRef.longValue)
                    },
                )
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Both times are in whole seconds, from posRef and the known duration; the
                    // total reads 0 while the duration is unknown.
                    Text(formatDuration(posRef.longValue / 1000), color = Color.White, style = MaterialTheme.typography.labelMedium)
                    Box(Modifier.weight(1f))
                    Text(formatDuration(playerDur.longValue / 1000), color = Color.White, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }

    // Closing the sheet also clears panelOpen.
    if (showTracks) {
        TrackSheet(
            player = player,
            tracks = tracks.value,
            onDismiss = { showTracks = false; panelOpen.value = false },
        )
    }
}

/** A thin seek bar: dragging anywhere on it seeks to that fraction of the video. */
@Composable
private fun Scrubber(
    positionMs: Long,
    durationMs: Long,
    onStart: () -> Unit,
    onSeek: (Long) -> Unit,
    onEnd: () -> Unit,
) {
    // rememberUpdatedState lets the gesture, which restarts only on a new duration, call the
    // latest callbacks.
    val start = rememberUpdatedState(onStart)
    val seek = rememberUpdatedState(onSeek)
    val end = rememberUpdatedState(onEnd)
    // E.g. 30 000 of 120 000 ms gives 0.25; 0 while the duration is unknown or 0.
    val fraction = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    Box(
        Modifier
            .fillMaxWidth()
            .height(32.dp)
            .padding(horizontal = 16.dp)
            .pointerInput(durationMs) {
                // A new duration restarts the pointer scope with a job built for it.
                val job = ThinScrubberSeekJob(durationMs, start, seek, end)
                // Each gesture in turn is handed to the job.
                awaitEachGesture { with(job) { invoke() } }
            },
        contentAlignment = Alignment.Center,
    ) {
        LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
    }
}

/** Audio and subtitle tracks of the video; picking one overrides the player's choice. */
@Composable
private fun TrackSheet(player: ExoPlayer, tracks: Tracks, onDismiss: () -> Unit) {
    // Only audio and subtitle groups are offered; video groups are left out.
    val groups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO || it.type == C.TRACK_TYPE_TEXT }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Row(Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) { VideoPlayerComposables.audioContent() }
        // The list below then has only its last item, which also draws nothing.
        if (groups.isEmpty()) {
            Text("This video has no other tracks.", modifier = Modifier.padding(24.dp))
        }
        LazyColumn {
            // One row per track, paired with its group, since a group can hold several tracks.
            items(groups.flatMap { group -> (0 until group.length).map { group to it } }) { (group, index) ->
                val format = group.getTrackFormat(index)
                val kind = if (group.type == C.TRACK_TYPE_AUDIO) "Audio" else "Subtitles"
                // Label and language joined, or "Track n" counting from 1 when both are null.
                val name = listOfNotNull(format.label, format.language).joinToString(" \u00b7 ").ifEmpty { "Track ${index + 1}" }
                // Re-enables the type in case subtitles were switched off, then overrides that
                // type with this single track.
                TextButton(
                    onClick = {
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(group.type, false)
                            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                            .build()
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                ) {
                    // A tick marks each track the player has selected.
                    Text((if (group.isTrackSelected(index)) "\u2713 " else "") + "$kind: $name", modifier = Modifier.fillMaxWidth())
                }
            }
            item {
                // Shown only when the video has at least one subtitle group.
                if (groups.any { it.type == C.TRACK_TYPE_TEXT }) {
                    // Disables the text type; picking a subtitle track above enables it again.
                    TextButton(
                        onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                .build()
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    ) { Text("Subtitles off", modifier = Modifier.fillMaxWidth()) }
                }
            }
        }
    }
}
