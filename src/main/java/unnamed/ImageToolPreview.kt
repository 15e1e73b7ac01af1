/*
 * Shows a tool's picked image in a full-width card, loaded asynchronously by Coil from whatever
 * model it is given.
 */
package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/** The picked image of an image tool, shown whole in a card above the tool's results. */
@Composable
fun ImageToolPreview(model: Any?, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // ContentScale.Fit with a 280 dp height cap keeps the whole image visible, scaling it down
        // rather than cropping it, even when the image is tall.
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
