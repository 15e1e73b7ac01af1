/*
 * Shows the system bars again when the Compose effect is disposed; a null controller makes
 * disposal do nothing.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class SystemUiDisposable(
    private val systemUiController: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        systemUiController?.show(WindowInsetsCompat.Type.systemBars())
    }
}
