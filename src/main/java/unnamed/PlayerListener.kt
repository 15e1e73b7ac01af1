/*
 * Listens to an ExoPlayer and copies its playback, buffering, duration, track and error events
 * into shared Compose state. When playback ends, the pending seek is dropped and the stored
 * position for stableKey is cleared. The first error on a content URI starts one retry in scope.
 * That retry asks getFileFromUri for a file on the IO dispatcher and, if one comes back, plays it
 * from the current position. Later errors, and errors on other schemes, are only reported through
 * playbackError.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mirrors ExoPlayer events into Compose state. While pendingSeek is null, posRef follows the
 * player position directly; otherwise shouldSeekSync decides whether the seek bar updates.
 */
internal class PlayerListener(
    private val player:     ExoPlayer,
    private val isPlaying:  MutableState<Boolean>,
    private val pendingSeek: MutableState<Long?>,
    private val posRef:     MutableLongState,
    private val seekRunning: MutableState<Boolean>,
    private val seekTarget: MutableLongState,
    private val seekCount:  MutableIntState,
    private val seekElapsed: MutableLongState,
    private val saver:      PlaybackPositionStore,
    private val stableKey:  String,
    private val buffering:  MutableState<Boolean>,
    private val playerDur:  MutableLongState,
    private val tracks:     MutableState<Tracks>,
    private val videoUri:   Uri,
    private val scope:      CoroutineScope,
    private val triedFallback: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val context:    Context,
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        // Any other state clears buffering, so the flag is true only in STATE_BUFFERING.
        buffering.value = state == Player.STATE_BUFFERING

        when (state) {
            Player.STATE_READY -> {
                // C.TIME_UNSET means the duration is not known yet; in that case the previous
                // playerDur is kept. A known duration is clamped at 0.
                val dur = player.duration.takeIf { it != C.TIME_UNSET }
                playerDur.longValue = dur?.coerceAtLeast(0L) ?: playerDur.longValue
                val intent = pendingSeek.value
                // Negative positions are clamped to 0 before they reach posRef or the seek bar.
                val cp = player.currentPosition.coerceAtLeast(0L)
                when {
                    // With no pending seek, posRef simply follows the player.
                    intent == null -> posRef.longValue = cp
                    player.shouldSeekSync(seekRunning, seekTarget, cp, intent) ->
                        pendingSeek.updateSeekBar(seekTarget, seekCount, seekRunning, posRef, seekElapsed, cp)
                }
            }
            Player.STATE_ENDED -> {
                // Finished playback drops both the pending seek and the stored position for
                // stableKey.
                pendingSeek.value = null
                saver.clear(stableKey)
            }
            else -> Unit
        }
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        // Only jumps caused by a seek are handled; other discontinuity reasons are ignored.
        if (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
            // Nothing happens without a pending seek or when the new position is unset.
            val intended = pendingSeek.value ?: return
            val discPos  = newPosition.positionMs.takeIf { it != C.TIME_UNSET } ?: return
            when {
                player.shouldSeekSync(seekRunning, seekTarget, discPos, intended) ->
                    pendingSeek.updateSeekBar(seekTarget, seekCount, seekRunning, posRef, seekElapsed, discPos.coerceAtLeast(0L))
                // If the sync check fails and seekCount is still below 1, canSeekFromNewPosition
                // can hand the intended position to syncPlayerState.
                seekCount.intValue < 1 && canSeekFromNewPosition(seekRunning, intended, discPos.coerceAtLeast(0L)) ->
                    player.syncPlayerState(seekCount, pendingSeek, seekRunning, seekTarget, posRef, seekElapsed, intended, true, true)
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // triedFallback limits the fallback to one attempt. A second error, or any error on a
        // non-content URI, goes straight to playbackError.
        if (videoUri.scheme == "content" && !triedFallback.value) {
            triedFallback.value = true
            // An earlier error message is cleared while the fallback is tried.
            playbackError.value = null
            scope.launch {
                val cached = withContext(Dispatchers.IO) {
                    getFileFromUri(context, videoUri)
                }
                // Without a local file, the original error message is shown, or a default text
                // when it has none.
                if (cached == null) {
                    playbackError.value = error.localizedMessage ?: "This video could not be played"
                } else {
                    // The media id stays stableKey, so saved positions keep matching, and playback
                    // restarts from the position it had reached.
                    player.setMediaItem(
                        MediaItem.Builder()
                            .setMediaId(stableKey)
                            .setUri(Uri.fromFile(cached))
                            .build(),
                        player.currentPosition.coerceAtLeast(0L),
                    )
                    player.prepare()
                    player.play()
                }
            }
        } else {
            playbackError.value = error.localizedMessage ?: "This video could not be played"
        }
    }

    override fun onTracksChanged(tracks: Tracks) { this.tracks.value = tracks }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        val intent = pendingSeek.value
        val cp = player.currentPosition.coerceAtLeast(0L)
        when {
            // Playing or pausing updates the position the same way the ready state does.
            intent == null                                           -> posRef.longValue = cp
            player.shouldSeekSync(seekRunning, seekTarget, cp, intent) ->
                pendingSeek.updateSeekBar(seekTarget, seekCount, seekRunning, posRef, seekElapsed, cp)
        }
    }
}
