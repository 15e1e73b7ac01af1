/*
 * Draws the vault's empty-folder picture, a title and a centred hint, stacked in a padded column.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Shown at the vault's root while nothing has been moved in. */
@Composable
fun VaultEmptyState(modifier: Modifier = Modifier) {
    // The column fills the width so that centred alignment puts every item in the middle of the
    // available space.
    Column(
        modifier = modifier.fillMaxWidth().padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative, so it has no content description; drawn 160 dp square.
        Image(
            painter = painterResource(R.drawable.vault_empty_folder),
            contentDescription = null,
            modifier = Modifier.size(160.dp),
        )
        // The title is fixed English text rather than a string resource.
        Text("The vault is empty", style = MaterialTheme.typography.titleMedium)
        // The hint sits below the title, centred and in the muted onSurfaceVariant colour.
        Text(
            text = "Move files here from their menu to hide them from other apps.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
