package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases [player] and detaches [listener] on Compose disposal. */
private class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: PlayerVideoListener,
) : DisposableEffectResult {

    override fun dispose() {
        // The listener is removed first, then the player is released, on every disposal.
        player.removeListener(listener)
        player.release()
    }
}
