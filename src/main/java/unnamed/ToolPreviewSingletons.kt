/*
 * Holds two preview composables as lambda values on a singleton, so every caller gets the same
 * lambda instance. Each lambda only forwards to a private composable that draws one icon from the
 * rounded icon set, with no content description.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Composable lambdas shared by the tool previews. */
object ToolPreviewSingletons {

    val toolIconPreviewLambda: @Composable () -> Unit = @Composable {
        toolIconPreview()
    }

    val toolRowPreviewLambda: @Composable () -> Unit = @Composable {
        toolRowPreview()
    }

    /**
     * Pads the icon by the spacing value from PreviewDimens rather than a fixed size.
     */
    @Composable
    private fun toolIconPreview() {
        Icon(
            painter = ToolIconPainter.create(Icons.Rounded.INSTANCE),
            contentDescription = null,
            modifier = Modifier.padding(PreviewDimens.INSTANCE.spacing()),
        )
    }

    @Composable
    private fun toolRowPreview() {
        // The Box only centres the icon. Its size comes from the icon plus a fixed 34 dp padding
        // on every side.
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = RowIconPainter.create(Icons.Rounded.INSTANCE),
                contentDescription = null,
                modifier = Modifier.padding(34.dp),
            )
        }
    }
}
