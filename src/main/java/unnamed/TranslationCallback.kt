/*
 * Forwards show, hide and clear translation events of a Compose view to its content capture
 * manager, calling x, u and s respectively, and always reports them handled; a view that is not an
 * AndroidComposeView fails the cast.
 */
package unnamed

import android.view.View
import android.view.translation.ViewTranslationCallback
import androidx.compose.ui.platform.AndroidComposeView

internal object TranslationCallback : ViewTranslationCallback {
    override fun onShowTranslation(view: View): Boolean {
        (view as AndroidComposeView).contentCaptureManager.x()
        return true
    }

    override fun onHideTranslation(view: View): Boolean {
        (view as AndroidComposeView).contentCaptureManager.u()
        return true
    }

    override fun onClearTranslation(view: View): Boolean {
        (view as AndroidComposeView).contentCaptureManager.s()
        return true
    }
}
