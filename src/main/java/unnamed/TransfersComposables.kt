/*
 * Holds fixed composable lambdas for a transfers screen: the title, the back icon, the tab labels
 * and icons for pausing, resuming, cancelling and retrying. Each is stored once in this object, so
 * every caller gets the same lambda instance.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TransfersComposables {
    val titleText: @Composable () -> Unit = {
        Text("Transfers", style = MaterialTheme.typography.titleLarge)
    }
    val backButton: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
    /**
     * The RowScope receiver lets this fit row-scoped content slots, such as a Material button's
     * content.
     */
    val clearFinishedLabel: @Composable RowScope.() -> Unit = { Text("Clear finished") }
    val activeTabLabel: @Composable () -> Unit = { Text("Active") }
    val historyTabLabel: @Composable () -> Unit = { Text("History") }
    /**
     * Each action icon's text is its content description for accessibility services.
     */
    val pauseLabel: @Composable () -> Unit = { Icon(Icons.Filled.Pause, "Pause") }
    val resumeLabel: @Composable () -> Unit = { Icon(Icons.Filled.PlayArrow, "Resume") }
    val cancelLabel: @Composable () -> Unit = { Icon(Icons.Filled.Close, "Cancel") }
    val retryLabel: @Composable () -> Unit = { Icon(Icons.Filled.Refresh, "Retry") }
    /**
     * Draws the same refresh icon and description as retryLabel.
     */
    val retryButtonLabel: @Composable () -> Unit = { Icon(Icons.Filled.Refresh, "Retry") }
}
