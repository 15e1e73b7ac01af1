/*
 * Supplies the fixed, stateless pieces of the Manage on PC screen: icons, titles, explanatory
 * text, a privacy note and the labels inside the server control buttons. None of these functions
 * keeps state or takes a callback. The button label functions emit an icon, spacer and text with
 * no row of their own, so the caller has to place them inside a row-like slot. Spacing comes from
 * NotebookSpacing and artwork from AppIcons.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable helpers for the Manage on PC screen.
 */
object ManageOnPcComposables {
    @Composable
    fun networkIcon() {
        // The Box centres the 30dp icon within whatever space the caller gives this slot.
        Box(contentAlignment = Alignment.Center) {
            Icon(
                AppIcons.network,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
            )
        }
    }

    @Composable
    fun settingsIcon() {
        // This icon stands alone with no text label, so it carries its own content description.
        // The decorative icons elsewhere pass null because text beside them already says what they
        // mean.
        Icon(
            AppIcons.settings,
            contentDescription = "Desktop sharing settings",
        )
    }

    @Composable
    fun desktopSharingTitle() {
        Text("Manage on PC", style = MaterialTheme.typography.titleLarge)
    }

    @Composable
    fun desktopSharingDescription(scope: LazyItemScope) {
        // spacedBy puts headerSpacing only between the two texts, not before the first or after
        // the last.
        Column(
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.headerSpacing),
        ) {
            Text("Desktop sharing", style = MaterialTheme.typography.titleMedium)
            Text(
                "All permissions are on by default. Changes apply immediately, even while the server is running.",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    @Composable
    fun privacyNoteCard(scope: LazyItemScope) {
        // Icon and Text inside take onSurfaceVariant from contentColor unless they set their own
        // colour. The card fills the item width.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            // The note brings its own contentPadding, so the Surface adds none.
            privacyNote()
        }
    }

    @Composable
    fun startServerButton(scope: RowScope) {
        // Icon, Spacer and Text are emitted with no wrapping Row. They line up side by side only
        // when called from a row-like content slot such as a button's.
        Icon(AppIcons.start, contentDescription = null)
        Spacer(Modifier.width(NotebookSpacing.iconSpacing))
        Text("Start server")
    }

    /**
     * LoadingIndicator belongs to the expressive Material 3 API, which requires this opt-in.
     */
    @OptIn(ExperimentalMaterial3ExpressiveApi::class)
    @Composable
    fun serverStartingContent() {
        Row(
            modifier = Modifier
                .padding(NotebookSpacing.contentPadding),
            horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.itemSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Row centres the fixed 40dp indicator vertically against the two-line label
            // column.
            LoadingIndicator(modifier = Modifier.size(40.dp))
            Column {
                Text(
                    "Starting server…",
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The outline colour and smaller type make this line read as a hint under the main
                // status text.
                Text(
                    "Finding your local Wi-Fi address",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    @Composable
    fun shareButton(scope: RowScope) {
        // At 18dp this icon is smaller than Material 3's default 24dp, which the start and stop
        // icons keep.
        Icon(
            AppIcons.share,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(NotebookSpacing.iconSpacing))
        Text("Share")
    }

    @Composable
    fun copyButton(scope: RowScope) {
        Icon(
            AppIcons.copy,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(NotebookSpacing.iconSpacing))
        Text("Copy")
    }

    @Composable
    fun stopServerButton(scope: RowScope) {
        Icon(AppIcons.stop, contentDescription = null)
        Spacer(Modifier.width(NotebookSpacing.iconSpacing))
        Text("Stop server")
    }

    @Composable
    fun privacyNote() {
        Row(
            modifier = Modifier.padding(NotebookSpacing.contentPadding),
            horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.itemSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(AppIcons.privacy, contentDescription = null)
            Text(
                "Fylo never relays this connection through a cloud service. Stop the server to revoke the link and its one-time key.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    @Composable
    fun backIcon(){
        // The "Back" description gives screen readers a label, because no visible text accompanies
        // this icon.
        Icon(
            AppIcons.back,
            contentDescription = "Back",
        )
    }
}
