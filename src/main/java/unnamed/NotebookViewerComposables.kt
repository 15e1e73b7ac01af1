/*
 * Provides two column contents that each show the same notebook viewer label string. Each is also
 * stored as a lambda property, so it can be passed wherever ColumnScope content is expected.
 */
package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Composable content lambdas used by the notebook viewer screen.
 */
object NotebookViewerComposables {
    @Composable
    fun ColumnScope.firstContent() {
        Text(text = stringResource(R.string.notebook_viewer_label))
    }

    @Composable
    fun ColumnScope.secondContent() {
        Text(text = stringResource(R.string.notebook_viewer_label))
    }

    val firstLambda: @Composable ColumnScope.() -> Unit = @Composable {
        firstContent()
    }

    val secondLambda: @Composable ColumnScope.() -> Unit = @Composable {
        secondContent()
    }
}
