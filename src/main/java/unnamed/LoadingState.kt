/*
 * Draws a centred loading placeholder: a spinner above a one-line or wrapped message, in a
 * full-width column.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A spinner with [message] under it, shown while a screen loads. */
@Composable
fun LoadingState(message: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so fillMaxWidth and the 24 dp padding are added after
    // whatever it already sets; spacedBy puts 12 dp between the spinner and the text.
    Column(
        modifier = modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No progress value is given, so the spinner is indeterminate for as long as it is shown.
        CircularProgressIndicator()
        Text(
            text = message,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
