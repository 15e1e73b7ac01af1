/*
 * Holds fixed composable lambdas for a chat report dialog's title, message, confirm label and
 * dismiss label, each showing one string resource in a Text. Because they are fields of an object,
 * callers get the same lambda instances on every use. The two label lambdas take a RowScope
 * receiver so they fit row-shaped content slots.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ChatReportDialogSingletons {
    val confirmButtonLabel: @Composable RowScope.() -> Unit = {
        renderConfirmLabel()
    }
    val dismissButtonLabel: @Composable RowScope.() -> Unit = { renderDismissLabel() }
    val title: @Composable () -> Unit = { renderTitle() }
    val message: @Composable () -> Unit = { renderMessage() }

    @Composable
    private fun RowScope.renderDismissLabel() {
        Text(text = stringResource(ResourceIds.cancel))
    }

    @Composable
    private fun RowScope.renderConfirmLabel() {
        Text(text = stringResource(ResourceIds.chatReportSubmit))
    }

    @Composable
    private fun renderMessage() {
        Text(text = stringResource(ResourceIds.chatReportMessage))
    }

    @Composable
    private fun renderTitle() {
        Text(text = stringResource(ResourceIds.chatReportTitle))
    }
}
