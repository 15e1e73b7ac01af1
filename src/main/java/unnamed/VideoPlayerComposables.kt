/*
 * Holds ready-made composable lambdas for video player controls: icons for back, ten-second seeks,
 * language, info and more, plus text labels, a small badge and an unlock row. Each is a stored
 * value, so callers pass the same lambda instance to buttons and menu items rather than writing
 * new lambdas at each call site. None takes parameters. Icons with a content description are
 * announced by accessibility services, while those given a null description are treated as
 * decorative.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.PictureInPicture
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Being an object, its lambdas are created once and shared by every caller, so each keeps the same
 * identity across recompositions.
 */
internal object VideoPlayerComposables {
    val backContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Back",
        )
    }

    /**
     * Draws the Replay10 icon at 28dp, larger than the Material default of 24dp; forward10Content
     * uses the same size, so the two seek buttons match.
     */
    val back10Content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Replay10,
            contentDescription = "Back 10 seconds",
            modifier =
                Modifier.size(28.dp),
        )
    }

    val forward10Content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Forward10,
            contentDescription = "Forward 10 seconds",
            modifier =
                Modifier.size(28.dp),
        )
    }

    /**
     * Text badge whose horizontal padding comes from the shared spacing scale, while its vertical
     * padding is a fixed 2dp around labelSmall text.
     */
    val proContent: @Composable () -> Unit = {
        Text(
            text = "PRO",
            modifier =
                Modifier.padding(
                    horizontal = NotebookSpacing.small,
                    vertical = 2.dp,
                ),
            style = AppTheme.typography.labelSmall,
        )
    }

    val languageContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Language,
            contentDescription = "Language and tracks",
        )
    }

    /**
     * Despite its generic name, this draws the Subtitles icon; its null description means
     * accessibility services skip it.
     */
    val defaultIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Subtitles,
            contentDescription =
            null,
        )
    }

    /**
     * Draws the PictureInPicture icon, also decorative.
     */
    val iconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.PictureInPicture,
            contentDescription = null,
        )
    }

    val trailingIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
        )
    }

    /**
     * Despite the name, this draws the Audiotrack icon, not an empty slot.
     */
    val emptyIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Audiotrack,
            contentDescription = null,
        )
    }

    /**
     * Takes RowScope as its receiver, so it can only be invoked inside a Row-scoped slot such as
     * button content; its label is read from string resources during composition, so it follows
     * the current locale.
     */
    val textContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.actionLabel))
    }

    /**
     * Plain label with hard-coded English, unlike textContent, which reads a resource; pipContent
     * below works the same way.
     */
    val audioContent: @Composable () -> Unit = {
        Text(text = "Audio, language & subtitles")
    }

    val pipContent: @Composable () -> Unit = {
        Text(text = "Picture-in-picture")
    }

    /**
     * Info icon with a spoken description, so it can serve as the sole content of an icon button.
     */
    val mediaInfoContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Info,
            contentDescription = "Media info",
        )
    }

    val moreContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription = "More",
        )
    }

    /**
     * Compact row with medium horizontal and small vertical padding from the spacing scale, its
     * children separated by extraSmall and centred vertically.
     */
    val unlockContent: @Composable () -> Unit = {
        Row(
            modifier =
                Modifier
                    .padding(horizontal = NotebookSpacing.medium, vertical = NotebookSpacing.small),
            horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative 20dp lock icon; only the text beside it carries a label for
            // accessibility.
            Icon(
                imageVector = Icons.Rounded.LockOpen,
                contentDescription = null,
                modifier =
                    Modifier.size(20.dp),
            )
            Text(
                text = "Unlock",
                style = AppTheme.typography.labelLarge,
            )
        }
    }
}
