package unnamed

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

/** The surface behind a viewer's top bar. */
@Composable
fun ViewerBarSurface(content: @Composable () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainer, content = content)
}

/** Top bar colours for viewers: transparent, so [ViewerBarSurface] shows through. */
@Composable
fun viewerTopBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = androidx.compose.ui.graphics.Color.Transparent,
    scrolledContainerColor = androidx.compose.ui.graphics.Color.Transparent,
)
