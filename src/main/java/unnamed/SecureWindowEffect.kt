package unnamed

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Lifts FLAG_SECURE from the window when the effect is disposed.
internal class SecureWindowEffect(
    private val window: Window?,
) : DisposableEffectResult {
    /**
     * A null window makes this a no-op. The flag is cleared whether or not it was set.
     */
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
