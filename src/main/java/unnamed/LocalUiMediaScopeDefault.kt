package unnamed

import androidx.compose.ui.ExperimentalMediaQueryApi
import androidx.compose.ui.UiMediaScope

/**
 * Default factory for a CompositionLocal: invoking it always throws, so reading the local without
 * a provided value fails.
 */
@OptIn(ExperimentalMediaQueryApi::class)
object LocalUiMediaScopeDefault : Function0<UiMediaScope> {
    override fun invoke(): UiMediaScope {
        throw IllegalStateException("CompositionLocal LocalUiMediaScope not present")
    }
}
