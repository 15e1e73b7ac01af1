/*
 * Holds shared Compose content for the home screen, each item a lambda stored once in this object
 * and reused by callers. Icon lambdas pair a Material icon with a localized description, plain
 * text lambdas show one string resource, and LazyItemScope lambdas render a single lazy-list item.
 * All text is read through stringResource when the lambda is composed, so it follows the current
 * locale and configuration.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Composable lambdas used by the home screen.
 */
object HomeScreenLambdas {
    /**
     * Uses the same navItemTitle string as navItemLambda, so changing that resource changes both.
     */
    val topIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Home, stringResource(StringIds.navItemTitle))
    }

    val fabIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, stringResource(StringIds.fabIconDescription))
    }

    /**
     * Shows a create-folder icon, unlike fabIconLambda, which shows a plus icon with its own
     * description string.
     */
    val fabLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.CreateNewFolder, stringResource(StringIds.fabDescription))
    }

    /**
     * The Box spans the full item width and centers BusyState within the padded area.
     */
    val scaffoldContentLambda: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(NotebookSpacing.contentPadding),
            contentAlignment = Alignment.Center
        ) {
            BusyState(stringResource(StringIds.busyMessage))
        }
    }

    /**
     * The LazyItemScope receiver means these title lambdas can run only as lazy-list item content.
     */
    val rowIconLambda: @Composable LazyItemScope.() -> Unit = {
        homeSectionTitle(stringResource(StringIds.rowIconTitle))
    }

    val textLambda: @Composable LazyItemScope.() -> Unit = { homeSectionTitle(stringResource(StringIds.textTitle)) }

    val dialogLambda: @Composable LazyItemScope.() -> Unit = { homeSectionTitle(stringResource(StringIds.dialogTitle)) }

    val tooltipLambda: @Composable LazyItemScope.() -> Unit = { homeSectionTitle(stringResource(StringIds.tooltipTitle)) }

    val titleTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(StringIds.titleText))
    }

    val subtitleTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(StringIds.subtitleText))
    }

    val navItemLambda: @Composable LazyItemScope.() -> Unit = { homeSectionTitle(stringResource(StringIds.navItemTitle)) }

    val bodyTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(StringIds.bodyText))
    }

    /**
     * A null content description gives accessibility services no label for this Home icon.
     */
    val labelLambda: @Composable () -> Unit = { Icon(Icons.Filled.Home, contentDescription = null) }

    val secondaryIconLambda: @Composable LazyItemScope.() -> Unit = { homeSectionTitle(stringResource(StringIds.secondaryIconTitle)) }

    /**
     * Both title and description come from separate string resources passed to EmptyState.
     */
    val cardLambda: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = stringResource(StringIds.cardTitle),
            description = stringResource(StringIds.cardDescription)
        )
    }

    val buttonLambda: @Composable LazyItemScope.() -> Unit = { homeSectionTitle(stringResource(StringIds.buttonTitle)) }
}
