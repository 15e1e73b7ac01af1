/*
 * Wraps beginVoiceSearch as a zero-argument callback, holding the context, voice search engine and
 * a launcher taking a String and returning a Boolean.
 */
package unnamed

import com.elmedor.fylofilemanager.data.audio.WhisperVoiceSearchEngine
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

class BeginVoiceSearchRef(
    private val context: Context,
    private val engine: WhisperVoiceSearchEngine,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        beginVoiceSearch(context, engine, launcher)
    }
}
