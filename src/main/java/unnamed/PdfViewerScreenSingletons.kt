package unnamed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * These lambdas are held in an object, so each read returns the same instance and parameters stay
 * equal across recompositions.
 */
object PdfViewerScreenSingletons {
    val saveAnnotatedCopyIcon: @Composable (() -> Unit) = {
        Icon2(imageVector = IconGroup.save, contentDescription = "Save annotated copy")
    }
    val findInDocumentTitle: @Composable (() -> Unit) =
        { Text("Find in document") }
    val previousMatchIcon: @Composable (() -> Unit) =
        { Icon2(imageVector = IconGroup.previousMatch, contentDescription = "Previous match") }
    val nextMatchIcon: @Composable (() -> Unit) =
        { Icon2(imageVector = IconGroup.nextMatch, contentDescription = "Next match") }
    val goLabel: @Composable k6g.() -> Unit =
        { Text("Go") }
    val cancelLabel: @Composable k6g.() -> Unit =
        { Text("Cancel") }
    val goToPageTitle: @Composable (() -> Unit) =
        { Text("Go to page", style = AppTheme.typography.titleStyle) }
    /**
     * This and the following labels are read from string resources during composition. The ones
     * above show fixed English text.
     */
    val actionLabel: @Composable k6g.() -> Unit =
        { Text(stringResource(Res.string.pdfActionLabel)) }
    val dialogMessage: @Composable (() -> Unit) =
        { Text(stringResource(Res.string.pdfDialogMessage)) }
    val dialogTitle: @Composable (() -> Unit) =
        { Text(stringResource(Res.string.pdfDialogTitle)) }
    val dialogConfirmLabel: @Composable k6g.() -> Unit =
        { Text(stringResource(Res.string.pdfDialogConfirm)) }
    val dialogDismissLabel: @Composable k6g.() -> Unit =
        { Text(stringResource(Res.string.pdfDialogDismiss)) }
}
