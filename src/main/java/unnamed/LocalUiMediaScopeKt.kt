package unnamed

import androidx.compose.ui.ExperimentalMediaQueryApi
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.UiMediaScope

/**
 * Provides the [UiMediaScope] to the composition; reading it without a provided value fails.
 */
@OptIn(ExperimentalMediaQueryApi::class)
val LocalUiMediaScope: ProvidableCompositionLocal<UiMediaScope> = compositionLocalOf(defaultFactory = LocalUiMediaScopeDefault)
