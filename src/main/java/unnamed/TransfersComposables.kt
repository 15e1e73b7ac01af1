package unnamed

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is stored once in this object, so every call site shares one instance rather than
 * allocating a new lambda per composition.
 */
object TransfersComposables {
    val titleText: @Composable () -> Unit = {
        Text("Transfers", style = MaterialTheme.typography.B())
    }
    val backButton: @Composable () -> Unit = {
        Icon(do0.a(xa9), "Back")
    }
    val clearFinishedLabel: @Composable k6g.() -> Unit = { Text("Clear finished") }
    val activeTabLabel: @Composable ContentScope.() -> Unit = { showSectionTitle("Active") }
    val historyTabLabel: @Composable ContentScope.() -> Unit = { showSectionTitle("History") }
    val pauseLabel: @Composable () -> Unit = { Icon(yod.a(za9), "Pause") }
    val resumeLabel: @Composable () -> Unit = { Icon(pee.a(za9), "Resume") }
    val cancelLabel: @Composable () -> Unit = { Icon(x62.a(za9), "Cancel") }
    val retryLabel: @Composable () -> Unit = { Icon(xuf.a(za9), "Retry") }
    /**
     * Same icon and description as retryLabel.
     */
    val retryButtonLabel: @Composable () -> Unit = { Icon(xuf.a(za9), "Retry") }
}
