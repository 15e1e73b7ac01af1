/*
 * Holds ready-made composable lambdas for a network settings screen: the title, back and row
 * icons, a Google Drive list row, a searching indicator, an empty-state card, a nothing-found
 * message and form hints. Each value is a lambda built once with the object and handed straight to
 * Material 3 slot parameters. Values typed with a LazyItemScope or RowScope receiver can only be
 * passed where that receiver is in scope, such as lazy list items or button content. Some lambdas
 * read other values of this object inside their bodies, so those reads happen when the lambda
 * runs, not when the object is built.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

/**
 * The opt-in is required because searchingText uses LinearWavyProgressIndicator, which belongs to
 * the experimental expressive API.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
object NetworkScreenComposables {

    val networkTitle: @Composable () -> Unit = {
        Text("Network", style = MaterialTheme.typography.titleLarge)
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    val googleDriveLabel: @Composable () -> Unit = {
        Text(text = "Google Drive")
    }

    val androidProviderText: @Composable () -> Unit = {
        Text(text = "Android provider access & OAuth readiness")
    }

    val rowIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Cloud, contentDescription = null)
    }

    /**
     * Builds the Google Drive row from three other values of this object. The transparent
     * container lets the colour of whatever encloses the row show through in place of the list
     * item's own default.
     */
    val textFieldContent: @Composable () -> Unit = {
        ListItem(
            headlineContent = googleDriveLabel,
            supportingContent = androidProviderText,
            leadingContent = rowIcon,
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }

    /**
     * The receiver makes this lambda fit LazyColumn item slots. Because the indicator gets no
     * progress value, it runs as an indeterminate animation for as long as the item stays
     * composed.
     */
    val searchingText: @Composable LazyItemScope.() -> Unit = {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.itemSpacing)
        ) {
            LinearWavyProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(
                text = "Looking for file servers on this Wi-Fi…",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    /**
     * Passing a null content description marks the icon as decorative, so accessibility services
     * skip it.
     */
    val leadingIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Dns, contentDescription = null)
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons.
     */
    val connectLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Connect")
    }

    val nothingFoundText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Nothing answered. Some devices don't announce themselves — you can still add one by address below.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val serverTypesTitle: @Composable LazyItemScope.() -> Unit = {
        Text("SMB, FTP & WebDAV servers", style = MaterialTheme.typography.titleSmall)
    }

    /**
     * Draws no background of its own; dividerLine supplies the surface and its shape.
     */
    val noConnectionsContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(NotebookSpacing.contentPadding),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.itemSpacing)
        ) {
            Text("No server connections", style = MaterialTheme.typography.titleMedium)
            Text(
                "Use the create button to add SMB, FTP, WebDAV, Nextcloud, or compatible NAS storage.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    /**
     * Despite its name, this renders the no-connections card by placing noConnectionsContent
     * inside a full-width, low-emphasis surface with the card shape.
     */
    val dividerLine: @Composable LazyItemScope.() -> Unit = {
        Surface(
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            shape = AppShapes.card,
            modifier = Modifier.fillMaxWidth(),
            content = noConnectionsContent
        )
    }

    val emptyStateIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Dns, contentDescription = null)
    }

    val removeLabel: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Delete, contentDescription = "Remove")
    }

    val nameHintText: @Composable () -> Unit = {
        Text(text = "Name (optional)")
    }

    val hostHintText: @Composable () -> Unit = {
        Text(text = "Enter only a host or IP; put WebDAV folders in Base path.")
    }

    /**
     * This is display text only; nothing here checks that a port lies from 1 to 65535.
     */
    val portHintText: @Composable () -> Unit = {
        Text("Use a port from 1 to 65535.")
    }

    val portLabel: @Composable () -> Unit = {
        Text("Port (blank = default)")
    }

    /**
     * stringResource resolves the text while composing, using the current configuration, whereas
     * every other label here is a fixed literal.
     */
    val resourceText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.Hp))
    }

    val basePathLabel: @Composable () -> Unit = {
        Text("Base path (optional)")
    }
}
