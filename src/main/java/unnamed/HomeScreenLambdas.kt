package unnamed

import androidx.compose.foundation.layout.Box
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
     * The icon reuses the nav item title as its content description, the same string navItemLambda
     * shows.
     */
    val topIconLambda: @Composable () -> Unit = {
        Icon(IconGroup.topIcon, stringResource(StringIds.navItemTitle))
    }

    val fabIconLambda: @Composable () -> Unit = {
        Icon(IconGroup.fabIcon, stringResource(StringIds.fabIconDescription))
    }

    val fabLambda: @Composable () -> Unit = {
        Icon(IconGroup.fabActionIcon, stringResource(StringIds.fabDescription))
    }

    /**
     * The ContentScope argument is ignored; the busy message sits inside the content padding and
     * is placed by the Box alignment.
     */
    val scaffoldContentLambda: @Composable (ContentScope) -> Unit = {
        Box(
            modifier = PaddingModifier.padding(
                Modifier.h(),
                NotebookSpacing.contentPadding()
            ),
            contentAlignment = Alignment.e()
        ) {
            BusyStateImpl(stringResource(StringIds.busyMessage))
        }
    }

    val rowIconLambda: @Composable (ContentScope) -> Unit = {
        homeSectionTitle(stringResource(StringIds.rowIconTitle))
    }

    val textLambda: @Composable (ContentScope) -> Unit = { homeSectionTitle(stringResource(StringIds.textTitle)) }

    val dialogLambda: @Composable (ContentScope) -> Unit = { homeSectionTitle(stringResource(StringIds.dialogTitle)) }

    val tooltipLambda: @Composable (ContentScope) -> Unit = { homeSectionTitle(stringResource(StringIds.tooltipTitle)) }

    val titleTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(StringIds.titleText))
    }

    val subtitleTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(StringIds.subtitleText))
    }

    val navItemLambda: @Composable (ContentScope) -> Unit = { homeSectionTitle(stringResource(StringIds.navItemTitle)) }

    val bodyTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(StringIds.bodyText))
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    val labelLambda: @Composable () -> Unit = { Icon(IconGroup.labelIcon, contentDescription = null) }

    val secondaryIconLambda: @Composable (ContentScope) -> Unit = { homeSectionTitle(stringResource(StringIds.secondaryIconTitle)) }

    /**
     * Unlike the other scope lambdas, this shows an empty state with both a title and a
     * description rather than a section title.
     */
    val cardLambda: @Composable (ContentScope) -> Unit = {
        EmptyState(
            title = stringResource(StringIds.cardTitle),
            description = stringResource(StringIds.cardDescription)
        )
    }

    val buttonLambda: @Composable (ContentScope) -> Unit = { homeSectionTitle(stringResource(StringIds.buttonTitle)) }
}
