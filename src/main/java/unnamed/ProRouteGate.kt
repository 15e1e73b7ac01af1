package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope

/**
 * A Pro route's destination: with Pro it shows [content]; without it runs [toPro], the route's
 * registrar (PdfChatRouteRegistrar, ImageEnhancerProSetup...), which opens "pro" in its place.
 */
@Composable
fun ProRouteGate(toPro: suspend (CoroutineScope) -> Unit, content: @Composable () -> Unit) {
    val isPro by LocalAppContainer.current.billing.isPro.collectAsStateWithLifecycle()
    if (isPro) content() else LaunchedEffect(Unit) { toPro(this) }
}
