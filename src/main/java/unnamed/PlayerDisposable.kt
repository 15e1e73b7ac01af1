package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases [player] and detaches [listener] on Compose disposal, first saving the resume position
 * when [saveOnDispose] is set. [listener] is the audio/video player's [PlayerListener] or the plain
 * [PlayerVideoListener].
 */
internal class PlayerDisposable(
    private val saveOnDispose: Boolean,
    private val saver: PlaybackPositionStore,
    private val stableKey: String,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val pendingSeek: MutableState<Long?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (saveOnDispose) {
            // A non-null pendingSeek takes priority over player.currentPosition when saving.
            val passive = pendingSeek.value
            saver.save(stableKey, passive ?: player.currentPosition, player.duration)
        }
        // Removed before release, so events raised during release do not reach the listener.
        player.removeListener(listener)
        player.release()
    }
}
