/*
 * Provides the home screen's grant-button label plus its title and subtitle texts as reusable
 * composable lambdas on a singleton object. The title and subtitle resolve their strings from
 * resources and take their typography and colour from the current MaterialTheme, so they follow
 * theme changes.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

object HomeComposables {

    /**
     * The RowScope receiver matches a button's content slot.
     */
    val grantButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Grant")
    }

    val titleTextLambda: @Composable () -> Unit = {
        val text = stringResource(StringIds.homeTitle)
        val style = MaterialTheme.typography.bodyMedium
        val color = MaterialTheme.colorScheme.onSurfaceVariant
        Text(
            text = text,
            modifier = Modifier.padding(Spacing.contentPadding),
            color = color,
            style = style
        )
    }

    val subtitleTextLambda: @Composable () -> Unit = {
        val text = stringResource(StringIds.homeSubtitle)
        val style = MaterialTheme.typography.labelSmall
        Text(text = text, modifier = Modifier.padding(horizontal = 4.dp), style = style)
    }
}
