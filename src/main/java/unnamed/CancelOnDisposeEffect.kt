/*
 * DisposableEffect result that cancels the voice search engine whenever the effect is disposed.
 */
package unnamed

import com.elmedor.fylofilemanager.data.audio.WhisperVoiceSearchEngine
import androidx.compose.runtime.DisposableEffectResult

class CancelOnDisposeEffect(
    private val engine: WhisperVoiceSearchEngine,
) : DisposableEffectResult {
    override fun dispose() {
        engine.cancel()
    }
}
