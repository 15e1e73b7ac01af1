/*
 * Copies ExoPlayer events into the shared PreviewState: the duration once the player is ready, the
 * aspect ratio from the video size, an error flag, and the playing flag together with the
 * position. Each callback only writes state.
 */
package unnamed

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

/** Player listener that mirrors playback events into [PreviewState]. */
internal class PlayerVideoListener(
    private val previewState: PreviewState,
    private val player: ExoPlayer,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            val duration = player.duration
            // Unset or zero durations are skipped, so any duration set earlier stays.
            if (duration != C.TIME_UNSET && duration > 0L) previewState.setDuration(duration)
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0) {
            val effectiveWidth = videoSize.width * videoSize.pixelWidthHeightRatio
            // Scaling by the pixel ratio handles non-square pixels, so 1440x1080 at 1.333 gives
            // about 1.777, and the result is clamped to 0.25–4.
            val ratio = (effectiveWidth / videoSize.height).coerceIn(0.25f, 4.0f)
            previewState.setAspectRatio(ratio)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        previewState.setError(true)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        previewState.setPlaying(isPlaying)
        // Whenever the playing flag changes, the value from player.x0() is stored as the playback
        // position.
        previewState.setPlaybackPosition(player.x0())
    }
}
