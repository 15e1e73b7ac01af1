/*
 * Small private composables for a slide viewer: a tap hint card, an empty-state message, icons for
 * four actions, and dialog title and button texts. Apart from the tap hint sentence, which is a
 * literal, every text and icon description comes from a string resource, and spacing comes from
 * NotebookSpacing. TapHintCard wraps TapHintContent in a full-width rounded surface with the
 * secondary container colors, so the content takes onSecondaryContainer as its color.
 */
package unnamed

import androidx.compose.material.icons.outlined.Star

import androidx.compose.material.icons.outlined.FormatAlignCenter

import androidx.compose.material.icons.rounded.Slideshow

import androidx.compose.material.icons.rounded.Title

import androidx.compose.material.icons.rounded.ZoomIn

import androidx.compose.material.icons.Icons

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun TapHintContent() {
    Row(
        modifier = Modifier.padding(horizontal = NotebookSpacing.medium, vertical = NotebookSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.large),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The zoom icon has a null description, so accessibility services read only the sentence
        // beside it.
        Icon(
            imageVector = Icons.Rounded.ZoomIn,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Text(
            text = "Tap a slide to open it full screen, then pinch to zoom and swipe between slides.",
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

@Composable
private fun ActionText() {
    Text(
        text = stringResource(R.string.slides_empty_message),
        modifier = Modifier.padding(horizontal = NotebookSpacing.small, vertical = NotebookSpacing.large),
        style = MaterialTheme.typography.bodyLarge
    )
}

@Composable
private fun TitleIcon() {
    // Each of the four action icons takes its content description from a string resource, so
    // screen readers announce the action name.
    Icon(
        imageVector = Icons.Rounded.Title,
        contentDescription = stringResource(R.string.slides_action_title)
    )
}

@Composable
private fun SlideIcon() {
    Icon(
        imageVector = Icons.Rounded.Slideshow,
        contentDescription = stringResource(R.string.slides_action_slide)
    )
}

@Composable
private fun CenterIcon() {
    Icon(
        imageVector = Icons.Outlined.FormatAlignCenter,
        contentDescription = stringResource(R.string.slides_action_center)
    )
}

@Composable
private fun PrimaryIcon() {
    Icon(
        imageVector = Icons.Outlined.Star,
        contentDescription = stringResource(R.string.slides_action_primary)
    )
}

@Composable
private fun DialogTitleText() {
    Text(
        text = stringResource(R.string.slides_dialog_title),
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Both button texts are declared on RowScope, so they can be called only inside a Row, although
 * neither uses the receiver.
 */
@Composable
private fun RowScope.DialogConfirmText() {
    Text(text = stringResource(R.string.slides_dialog_confirm))
}

@Composable
private fun RowScope.DialogDismissText() {
    Text(text = stringResource(R.string.slides_dialog_dismiss))
}

/**
 * The LazyItemScope receiver limits this card to use as an item in a lazy list, although the card
 * itself does not use the receiver.
 */
@Composable
private fun LazyItemScope.TapHintCard() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ShapeDefaults.Medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer
    ) {
        TapHintContent()
    }
}
