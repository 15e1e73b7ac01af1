/*
 * Compose pieces for loading feedback: BusyIndicator shows an indeterminate Material 3 circular
 * spinner, and BusyState stacks that spinner above a centred caption, spaced by the notebook item
 * gap and tinted with the theme's onSurfaceVariant colour.
 */
package unnamed

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun BusyIndicator(modifier: Modifier = Modifier) {
    CircularProgressIndicator(
        modifier = modifier,
    )
}

@Composable
internal fun BusyState(
    text: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(NotebookSpacing.itemGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The spinner gets the default Modifier, and the caller's modifier sizes and places the
        // whole column instead.
        BusyIndicator()
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
