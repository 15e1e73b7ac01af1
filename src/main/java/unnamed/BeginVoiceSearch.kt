package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import com.elmedor.fylofilemanager.data.audio.WhisperVoiceSearchEngine

/**
 * Starts a voice query: at once when the microphone may be used, otherwise through [launcher]'s
 * permission request, whose result starts the engine (which reports a refused permission itself).
 */
fun beginVoiceSearch(
    context: Context,
    engine: WhisperVoiceSearchEngine,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        engine.start()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
