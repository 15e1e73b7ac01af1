/*
 * Holds the text and icon pieces of the tag picker sheet as composable lambdas in one object, so
 * each is built once and reused on every recomposition. Most pieces are RowScope extensions and
 * must be invoked inside a Row; headerLabel and tagPickerSectionHeader take no scope, and
 * tagPickerSectionHeader builds its own Row. Every label pulls its text from string resources, so
 * wording changes belong in the resource files, not here.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object TagPickerSheetComposables {
    val headerLabel: @Composable () -> Unit = {
        Text(
                text = stringResource(R.string.tag_picker_header),
        )
    }

    /**
     * The Row adds horizontal and vertical padding and spaces the icon from the text by
     * Spacing.md, centring both vertically.
     */
    val tagPickerSectionHeader: @Composable () -> Unit = {
        Row(
                modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.xs),
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text beside it already carries the
            // meaning for accessibility.
            Icon(
                    imageVector = Icons.AutoMirrored.Filled.Label,
                    contentDescription = null,
            )
            Text(
                    text = stringResource(R.string.tag_picker_section_header),
                    style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    val emptyTagsLabel: @Composable RowScope.() -> Unit = {
        Text(
                text = stringResource(R.string.tag_picker_empty),
        )
    }

    val hintLabel: @Composable RowScope.() -> Unit = {
        Text(
                text = stringResource(R.string.tag_picker_hint),
        )
    }

    /**
     * titleLabel and secondaryTitleLabel show the same tag_picker_title string but are separate
     * lambdas, so editing one changes only the places that use it.
     */
    val titleLabel: @Composable RowScope.() -> Unit = {
        Text(
                text = stringResource(R.string.tag_picker_title),
        )
    }

    /**
     * Icon and text use the same colour so they read as one unit. The icon is fixed at
     * 18.dp and the text is inset by Spacing.xxs.
     */
    val subtitleRow: @Composable RowScope.() -> Unit = {
        Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                        .size(18.dp),
        )
        Text(
                text = stringResource(R.string.tag_picker_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = Spacing.xxs),
        )
    }

    /**
     * Like the other RowScope labels, this applies no style or modifier of its own, so the
     * surrounding Row and theme decide its look.
     */
    val tagNameLabel: @Composable RowScope.() -> Unit = {
        Text(
                text = stringResource(R.string.tag_picker_tag_name),
        )
    }

    val secondaryTitleLabel: @Composable RowScope.() -> Unit = {
        Text(
                text = stringResource(R.string.tag_picker_title),
        )
    }
}
