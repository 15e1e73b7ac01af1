/*
 * Holds the PDF viewer's icons, titles and button labels as composable lambdas stored in object
 * properties. Each lambda is created once and the same instance is reused wherever it is passed,
 * rather than a new lambda being made at each call site.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object PdfViewerScreenSingletons {
    val saveAnnotatedCopyIcon: @Composable (() -> Unit) = {
        Icon(imageVector = Icons.Rounded.Save, contentDescription = "Save annotated copy")
    }
    val findInDocumentTitle: @Composable (() -> Unit) =
        { Text("Find in document") }
    val previousMatchIcon: @Composable (() -> Unit) =
        { Icon(imageVector = Icons.Rounded.KeyboardArrowUp, contentDescription = "Previous match") }
    val nextMatchIcon: @Composable (() -> Unit) =
        { Icon(imageVector = Icons.Rounded.KeyboardArrowDown, contentDescription = "Next match") }
    /**
     * Labels with a RowScope receiver fit button content slots, while the plain lambdas fit icon
     * and title slots.
     */
    val goLabel: @Composable RowScope.() -> Unit =
        { Text("Go") }
    val cancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    val goToPageTitle: @Composable (() -> Unit) =
        { Text("Go to page", style = AppTheme.typography.titleLarge) }
    /**
     * These texts come from string resources resolved during composition, unlike the fixed English
     * strings above.
     */
    val actionLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.pdf_action_label)) }
    val dialogMessage: @Composable (() -> Unit) =
        { Text(stringResource(R.string.pdf_dialog_message)) }
    val dialogTitle: @Composable (() -> Unit) =
        { Text(stringResource(R.string.pdf_dialog_title)) }
    val dialogConfirmLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.pdf_dialog_confirm)) }
    val dialogDismissLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.pdf_dialog_dismiss)) }
}
