/*
 * Keeps the inspection screen's fixed composable pieces as lambda properties on a singleton
 * object, so the same lambda instances are reused instead of being rebuilt. Each lambda forwards
 * to a private composable function below. Those functions render safety notices, a back icon,
 * button labels or explanatory text. The two box lambdas wrap a full-width card Surface whose
 * content is another lambda from the same object.
 */
package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object InspectionScreenComposables {
    /**
     * This lambda references noMediaFieldsLambda, which is declared further down. That is fine
     * because the reference is read only when the lambda runs, after the object has finished
     * initializing.
     */
    val mediaBoxLambda: @Composable (ColumnScope.() -> Unit) = {
        Surface(
            color = AppTheme.colorScheme.surface,
            shape = AppShapes.Card,
            modifier = Modifier.fillMaxWidth(),
            content = noMediaFieldsLambda,
        )
    }

    /**
     * Each of these properties only forwards to a private function; the receiver type they declare
     * (ColumnScope, RowScope or none) decides where callers can place them.
     */
    val optionalModelLambda: @Composable (ColumnScope.() -> Unit) = { optionalModelContent() }
    val signalsVerdictLambda: @Composable (ColumnScope.() -> Unit) = { signalsVerdictContent() }
    val readOnlyLambda: @Composable (ColumnScope.() -> Unit) = { readOnlyContent() }
    val backLambda: @Composable () -> Unit = { backContent() }
    val indicatorBoxLambda: @Composable ColumnScope.() -> Unit = { indicatorBoxContent() }
    val rescanButtonLambda: @Composable RowScope.() -> Unit = { rescanButtonContent() }
    val removeButtonLambda: @Composable RowScope.() -> Unit = { removeContent() }
    val noIndicatorsLambda: @Composable () -> Unit = { noIndicatorsContent() }
    val noMediaFieldsLambda: @Composable () -> Unit = { noMediaFieldsContent() }
    val stopLambda: @Composable RowScope.() -> Unit = { stopContent() }
}

@Composable
private fun optionalModelContent() {
    // Passes a short heading and a longer explanation to SafetyNotice.
    SafetyNotice(
        "Optional model is intentionally unavailable",
        "Fylo will not invent or silently download a scanner model. This gate opens only after source pins a commercially usable license, immutable artifact checksum, exact tensor contract, runtime, and notices.",
    )
}

@Composable
private fun ColumnScope.signalsVerdictContent() {
    SafetyNotice(
        "Signals, not a clean verdict",
        "Nothing is uploaded, executed, extracted, quarantined, or changed. The 256 MiB file limit and bounded archive checks reduce resource-abuse risk. An unflagged file can still be harmful.",
    )
}

@Composable
private fun ColumnScope.readOnlyContent() {
    SafetyNotice(
        "Read-only and intentionally narrower",
        "Fylo uses Android platform decoders, not ExifTool. Unsupported and unknown tags may be omitted. Metadata removal is not performed by this tool.",
    )
}

@Composable
private fun backContent() {
    // The auto-mirrored arrow flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
}

@Composable
private fun ColumnScope.indicatorBoxContent() {
    // The card's content is taken from the object's lambda property rather than a direct call.
    Surface(
        color = AppTheme.colorScheme.surface,
        shape = AppShapes.Card,
        modifier = Modifier.fillMaxWidth(),
        content = InspectionScreenComposables.noIndicatorsLambda,
    )
}

@Composable
private fun RowScope.rescanButtonContent() {
    Text("Scan this version again")
}

@Composable
private fun RowScope.removeContent() {
    Text("Remove")
}

@Composable
private fun noIndicatorsContent() {
    // The text gets the notebook content padding and the theme's small body style, matching the
    // no-media-fields message below.
    Text(
        "No medium- or high-severity indicators are in this bounded report. This is not a safety guarantee.",
        modifier = Modifier.padding(NotebookSpacing.contentPadding),
        style = AppTheme.typography.bodySmall,
    )
}

@Composable
private fun noMediaFieldsContent() {
    Text(
        "Android did not expose additional image or media fields for this document.",
        modifier = Modifier.padding(NotebookSpacing.contentPadding),
        style = AppTheme.typography.bodySmall,
    )
}

@Composable
private fun RowScope.stopContent() {
    Text("Stop")
}
