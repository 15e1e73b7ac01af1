/*
 * Full-screen audio player built on the shared player holder from LocalAppContainer. The holder
 * publishes its state as a flow, and every label, toggle and list here is redrawn from that state.
 * Buttons call holder methods and never change the UI directly. The screen asks the holder to open
 * the given path on entry. Back navigation, whether from the system or the toolbar, goes through
 * one handler that chooses between stopping, continuing in the background or asking the user, and
 * that choice can be saved in preferences. The queue sheet and the transport and volume pills are
 * stateless and get their data and callbacks from the screen.
 */
package unnamed

import android.content.Context
import android.media.AudioManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.VolumeDown
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/** Shows a whole speed without decimals ("2"), otherwise as is ("1.5"). */
private fun formatSpeed(v: Float): String {
    // toLong truncates toward zero, so 2.0f gives 2 and compares equal, printing "2". For 1.5f it
    // gives 1, which differs from 1.5, so the float's own text "1.5" is used.
    val l = v.toLong()
    return if (v == l.toFloat()) l.toString() else v.toString()
}

/**
 * Full-screen audio player: artwork, title and artist, seek bar,
 * transport pills, volume pills, shuffle / repeat / speed toggles and the queue.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun AudioPlayerScreen(
    path: String,
    onBack: () -> Unit,
    keepPlayingOnExit: Boolean,
    exitChoiceSaved: Boolean,
    modifier: Modifier = Modifier,
) {
    // The container supplies the audio player holder, the application coroutine scope and the
    // preferences used below.
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // Keyed on the context, so the system service is looked up once per context rather than on
    // every recomposition.
    val audioManager = remember(context) {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    val holder = container.audioPlayer
    // Collected with the lifecycle, so updates arrive only while the screen is at least started.
    // Each new state value recomposes everything that reads it.
    val state by holder.stateFlow.collectAsStateWithLifecycle()
    // Rebuilt only when the path changes. It stands in whenever the queue has no entry at
    // currentIndex, for example before openPath has filled the queue. It is also used when the
    // index is negative or past the end, because getOrNull returns null in those cases.
    val fallbackItem = remember(path) { fileItemFromPath(path) }
    val current = state.queue.getOrNull(state.currentIndex) ?: fallbackItem
    // Runs openPath when this composable enters composition and again whenever path changes. It
    // does not rerun on ordinary recompositions.
    LaunchedEffect(path) {
        holder.openPath(path)
    }
    // Both flags are plain remembered state, so they reset whenever this composable leaves
    // composition.
    var showExitDialog by remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }

    fun adjustVolume(direction: Int) {
        // The direction is AudioManager.ADJUST_LOWER or ADJUST_RAISE, applied to the music stream
        // one step at a time. FLAG_SHOW_UI makes the system show its volume panel.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
    }

    // Decides the fate of playback before navigating. onBack runs after either branch, so the
    // holder has already been told to continue or stop by the time the screen is dismissed.
    fun leavePlayer(keepPlaying: Boolean) {
        if (keepPlaying) {
            holder.keepPlayingInBackground()
        } else {
            holder.stop()
        }
        onBack()
    }

    // An idle player just goes back; otherwise the saved choice applies, or the user is asked.
    fun handleBack() {
        // state is read when back is pressed, not when the function was defined, so the check sees
        // the latest collected value. With a queue and no saved choice, the dialog handles the
        // decision; with a saved choice, keepPlayingOnExit picks the branch.
        if (!state.hasQueue()) {
            onBack()
            return
        }
        if (!exitChoiceSaved) {
            showExitDialog = true
            return
        }
        leavePlayer(keepPlayingOnExit)
    }

    // Intercepts system back while this screen is composed. It routes to the same handleBack as
    // the toolbar back action, so both paths behave the same.
    BackHandler { handleBack() }
    // Read once per recomposition and passed to the seek bar below.
    val progress = state.progress()
    // Positional arguments: the title, the back callback, and two share callbacks for the current
    // item. One wraps it in a one-element list for FileUris.shareFiles; the other passes it to
    // FileUris.shareFile.
    ViewerScaffold(
        current.name,
        { handleBack() },
        { FileUris.shareFiles(context, listOf(current)) },
        { FileUris.shareFile(context, current) },
        modifier,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = Spacing.extraLarge),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A square area 70% of the column width, clipped to the large shape. Cropped artwork
            // fills it fully, and the fallback icon covers 40% of its width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.7f)
                    .aspectRatio(1f)
                    .clip(AppShapes.extraLarge)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // Copied into a local so the null check can smart-cast it. A property read through
                // the delegated state cannot be smart-cast.
                val artwork = state.artwork
                if (artwork != null) {
                    Image(
                        bitmap = artwork,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        Icons.Rounded.MusicNote,
                        null,
                        Modifier
                            .fillMaxWidth(0.4f)
                            .aspectRatio(1f),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.large),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A title that is empty or only whitespace falls back to the current item's file
                // name.
                val title = state.title
                Text(
                    text = if (title.isBlank()) current.name else title,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Only a null artist falls back to the unknown-artist string. An empty artist
                // string is shown as it is.
                Text(
                    text = state.artist ?: stringResource(R.string.audio_unknown_artist),
                    modifier = Modifier.padding(top = Spacing.extraSmall),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The displayed value is clamped to [0, 1], so a progress of 1.2 draws a full bar.
            // onValueChange fires on each drag step, so seekToFraction is called continuously
            // while the thumb moves, not only on release.
            Slider(
                value = progress.coerceIn(0f, 1f),
                onValueChange = { holder.seekToFraction(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.medium),
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.primary,
                    activeTrackColor = MaterialTheme.colorScheme.primary,
                    inactiveTrackColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.extraSmall),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Both labels give formatDuration the millisecond fields divided by 1000. For an
                // integer field, 125900 becomes 125 seconds.
                Text(
                    formatDuration(state.positionMs / 1000),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    formatDuration(state.durationMs / 1000),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The play button's corner radius animates between 34dp while playing and 14dp while
            // paused. With an 84dp-tall pill, half the height is 42dp, so even the playing shape
            // keeps flat sides and is not a full circle.
            val playCorner by animateDpAsState(
                targetValue = if (state.isPlaying) 34.dp else 14.dp,
                animationSpec = PlayerMotion.cornerSpec(),
                label = "playButtonCorner",
            )
            // The side pills have a fixed 68dp width and 68dp height. The centre pill takes all
            // remaining width through weight(1f) and is 84dp tall, so it grows with the screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.extraLarge),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TransportPill(
                    Icons.Rounded.SkipPrevious,
                    stringResource(R.string.audio_previous),
                    CircleShape,
                    MaterialTheme.colorScheme.secondaryContainer,
                    MaterialTheme.colorScheme.onSecondaryContainer,
                    68.dp,
                    30.dp,
                    holder::skipToPrevious,
                    Modifier.width(68.dp),
                )
                // The icon and its content description both switch on isPlaying. Either way the
                // click goes to togglePlayPause, so the holder decides the actual transition.
                TransportPill(
                    if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    stringResource(if (state.isPlaying) R.string.audio_pause else R.string.audio_play),
                    RoundedCornerShape(playCorner),
                    MaterialTheme.colorScheme.primary,
                    MaterialTheme.colorScheme.onPrimary,
                    84.dp,
                    42.dp,
                    holder::togglePlayPause,
                    Modifier.weight(1f),
                )
                TransportPill(
                    Icons.Rounded.SkipNext,
                    stringResource(R.string.audio_next),
                    CircleShape,
                    MaterialTheme.colorScheme.secondaryContainer,
                    MaterialTheme.colorScheme.onSecondaryContainer,
                    68.dp,
                    30.dp,
                    holder::skipToNext,
                    Modifier.width(68.dp),
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.large),
                horizontalArrangement = Arrangement.spacedBy(
                    ButtonGroupDefaults.ConnectedSpaceBetween,
                    Alignment.CenterHorizontally,
                ),
            ) {
                // The three segments form a connected group. The outer corners are rounded to 22dp
                // and the inner corners to 8dp, using RoundedCornerShape's topStart, topEnd,
                // bottomEnd, bottomStart order.
                VolumePill(
                    Icons.Rounded.VolumeOff,
                    stringResource(R.string.audio_mute),
                    RoundedCornerShape(22.dp, 8.dp, 8.dp, 22.dp),
                ) {
                    // Sets the music stream index straight to 0. The previous level is not stored,
                    // so pressing volume up afterwards starts from zero.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI)
                }
                VolumePill(
                    Icons.Rounded.VolumeDown,
                    stringResource(R.string.audio_volume_down),
                    RoundedCornerShape(8.dp),
                ) {
                    adjustVolume(AudioManager.ADJUST_LOWER)
                }
                VolumePill(
                    Icons.Rounded.VolumeUp,
                    stringResource(R.string.audio_volume_up),
                    RoundedCornerShape(8.dp, 22.dp, 22.dp, 8.dp),
                ) {
                    adjustVolume(AudioManager.ADJUST_RAISE)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.medium),
                horizontalArrangement = Arrangement.spacedBy(
                    ButtonGroupDefaults.ConnectedSpaceBetween,
                    Alignment.CenterHorizontally,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The new checked value passed in is ignored. Only toggleShuffle is called, and
                // the button changes appearance once the holder emits a state with a different
                // shuffle flag.
                ToggleButton(
                    checked = state.shuffle,
                    onCheckedChange = { holder.toggleShuffle() },
                    shapes = ButtonGroupDefaults.connectedLeadingButtonShapes(),
                ) {
                    Icon(Icons.Rounded.Shuffle, null, Modifier.size(18.dp))
                }
                // Mode 0 leaves the button unchecked. Mode 1 shows the repeat-one icon and label;
                // any other non-zero value shows repeat-all. While unchecked it still displays the
                // repeat-all icon and label. cycleRepeatMode chooses the next mode.
                ToggleButton(
                    checked = state.repeatMode != 0,
                    onCheckedChange = { holder.cycleRepeatMode() },
                    shapes = ButtonGroupDefaults.connectedMiddleButtonShapes(),
                ) {
                    Icon(
                        if (state.repeatMode == 1) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                        null,
                        Modifier.size(18.dp),
                    )
                    Text(
                        "  " + stringResource(
                            if (state.repeatMode == 1) R.string.audio_repeat_one else R.string.audio_repeat_all
                        )
                    )
                }
                // An exact float comparison: the button is checked for any speed other than
                // exactly 1.0f. The label goes through formatSpeed, so 2.0 shows "2" and 1.25
                // shows "1.25".
                ToggleButton(
                    checked = state.speed != 1.0f,
                    onCheckedChange = { holder.cyclePlaybackSpeed() },
                    shapes = ButtonGroupDefaults.connectedTrailingButtonShapes(),
                ) {
                    Icon(Icons.Rounded.Speed, null, Modifier.size(18.dp))
                    Text("  " + stringResource(R.string.audio_speed_format, formatSpeed(state.speed)))
                }
            }
            FilledTonalButton(
                onClick = { showQueue = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.large),
            ) {
                Icon(Icons.Rounded.QueueMusic, null, Modifier.size(20.dp))
                // The count is the full queue size, including the current track.
                Text("  " + stringResource(R.string.audio_queue_count, state.queue.size))
            }
        }
        if (showQueue) {
            // The holder's index-based methods are passed straight through as the play, remove and
            // move callbacks. The trailing lambda is the dismiss callback that closes the sheet.
            AudioQueueSheet(
                state.queue,
                state.currentIndex,
                holder::seekToIndex,
                holder::removeQueueItem,
                holder::moveQueueItem,
            ) {
                showQueue = false
            }
        }
        if (showExitDialog) {
            // The first lambda keeps playback going and the second stops it. Each one also saves
            // the matching mini-player choice, so later exits skip the dialog. The trailing lambda
            // only closes the dialog and leaves playback unchanged.
            ExitPlaybackDialog(
                {
                    showExitDialog = false
                    // The save runs on the container's appScope rather than a scope tied to this
                    // composition, so leaving the screen right afterwards does not cancel it
                    // through the composition. leavePlayer runs immediately and does not wait for
                    // the save to finish.
                    container.appScope.launch {
                        container.preferences.setMiniPlayerChoice(true)
                    }
                    leavePlayer(true)
                },
                {
                    showExitDialog = false
                    container.appScope.launch {
                        container.preferences.setMiniPlayerChoice(false)
                    }
                    leavePlayer(false)
                },
            ) {
                showExitDialog = false
            }
        }
    }
}

/** Bottom sheet listing the play queue with play, move and remove actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudioQueueSheet(
    queue: List<FileItem>,
    currentIndex: Int,
    onPlay: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Swiping the sheet down or tapping the scrim calls onDismiss, which here clears showQueue.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.padding(
                start = Spacing.extraLarge,
                end = Spacing.extraLarge,
                bottom = Spacing.medium,
            ),
        ) {
            Text(
                stringResource(R.string.audio_queue_title),
                style = MaterialTheme.typography.titleLarge,
            )
            // Exactly one track uses the singular string. Every other size, including 0, uses the
            // counted format.
            Text(
                text = if (queue.size == 1) {
                    stringResource(R.string.audio_queue_one_track)
                } else {
                    stringResource(R.string.audio_queue_tracks, queue.size)
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The list is capped at 460dp and scrolls inside that height once the rows no longer fit.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 460.dp),
            contentPadding = PaddingValues(horizontal = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            // Rows are keyed by path so they keep their identity when moved or removed. LazyColumn
            // rejects duplicate keys, so each path may appear in the queue only once.
            itemsIndexed(queue, key = { _, item -> item.path }) { index, item ->
                val isCurrent = index == currentIndex
                // Tapping anywhere on the row plays that entry through onPlay with its current
                // index.
                Surface(
                    onClick = { onPlay(index) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.large,
                    color = if (isCurrent) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerHigh
                    },
                ) {
                    Row(
                        modifier = Modifier.padding(
                            start = Spacing.small,
                            top = Spacing.small,
                            end = Spacing.extraSmall,
                            bottom = Spacing.small,
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(AppShapes.full)
                                .background(
                                    if (isCurrent) {
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.surfaceVariant
                                    }
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The playing row shows a play icon. Other rows show their 1-based
                            // position, so index 0 is labelled "1".
                            if (isCurrent) {
                                Icon(
                                    Icons.Rounded.PlayArrow,
                                    stringResource(R.string.audio_now_playing),
                                    Modifier.size(22.dp),
                                    tint = MaterialTheme.colorScheme.onPrimary,
                                )
                            } else {
                                Text(
                                    (index + 1).toString(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                        Text(
                            text = item.name,
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = Spacing.medium),
                            color = if (isCurrent) {
                                MaterialTheme.colorScheme.onPrimaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = if (isCurrent) {
                                MaterialTheme.typography.titleSmall
                            } else {
                                MaterialTheme.typography.bodyMedium
                            },
                        )
                        // Moves swap an entry with its neighbour. Up is disabled on the first row
                        // and down on the last, so onMove never receives a target outside the
                        // list.
                        QueueControl(
                            Icons.Rounded.KeyboardArrowUp,
                            stringResource(R.string.move_up),
                            index > 0,
                        ) {
                            onMove(index, index - 1)
                        }
                        QueueControl(
                            Icons.Rounded.KeyboardArrowDown,
                            stringResource(R.string.move_down),
                            index < queue.lastIndex,
                        ) {
                            onMove(index, index + 1)
                        }
                        // Removal is disabled while only one entry remains, so the sheet cannot
                        // empty the queue.
                        QueueControl(
                            Icons.Rounded.Close,
                            stringResource(R.string.audio_queue_remove),
                            queue.size > 1,
                        ) {
                            onRemove(index)
                        }
                    }
                }
            }
        }
        // Adds the navigation-bar inset plus extra padding after the list, so the last row is not
        // drawn under the system bar.
        Spacer(
            Modifier
                .navigationBarsPadding()
                .padding(bottom = Spacing.medium)
        )
    }
}

/** Small icon button of a queue row. */
@Composable
private fun QueueControl(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The 36dp touch target holds an 18dp icon. When disabled, IconButton ignores clicks and draws
    // the icon in its disabled color.
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp), enabled = enabled) {
        Icon(icon, contentDescription, Modifier.size(18.dp))
    }
}

/** Clickable pill with a centered icon, used for previous / play-pause / next. */
@Composable
fun TransportPill(
    icon: ImageVector,
    contentDescription: String,
    shape: Shape,
    containerColor: Color,
    contentColor: Color,
    pillHeight: Dp,
    iconSize: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Height comes from pillHeight, while width comes only from the caller's modifier. The Box
    // fills that area so the icon stays centred whatever width is chosen.
    Surface(
        onClick = onClick,
        modifier = modifier.height(pillHeight),
        shape = shape,
        color = containerColor,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription, Modifier.size(iconSize), tint = contentColor)
        }
    }
}

/** One segment of the volume control row. */
@Composable
fun VolumePill(
    icon: ImageVector,
    contentDescription: String,
    shape: Shape,
    onClick: () -> Unit,
) {
    // No size is set on the Surface, so each segment's size follows from the 22dp icon plus its
    // horizontal and vertical padding.
    Surface(
        onClick = onClick,
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Icon(
            icon,
            contentDescription,
            Modifier
                .padding(horizontal = Spacing.extraLarge, vertical = Spacing.small)
                .size(22.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
