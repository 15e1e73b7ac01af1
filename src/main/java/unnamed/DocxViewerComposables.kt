/*
 * Holds a fixed set of ready-made Compose content lambdas, each showing one Material3 Icon or Text
 * whose label comes from a string resource. Every public field is filled during object
 * initialization by calling its private factory once, so callers share one lambda per field and
 * can pass it into any matching composable slot. Some lambdas take a k6g receiver and can only be
 * invoked where a k6g is in scope. Because stringResource is resolved each time a lambda composes,
 * the text follows the current configuration, not the moment the field was set.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

object DocxViewerComposables {
    /**
     * Initializers run in declaration order when the object is first accessed. Each factory
     * returns a new lambda, so no two fields share an instance even when their content matches.
     */
    val headerIcon: @Composable () -> Unit = renderHeaderIcon()
    val toolbarIcon: @Composable () -> Unit = renderToolbarIcon()
    val titleLabel: @Composable () -> Unit = renderTitle()
    val subtitleLabel: @Composable () -> Unit = renderSubtitleLabel()
    val placeholderLabel: @Composable () -> Unit = renderPlaceholder()
    val emptyStateText: @Composable () -> Unit = renderEmptyStateText()
    val errorText: @Composable k6g.() -> Unit = renderErrorText()
    val scrollHint: @Composable k6g.() -> Unit = renderScrollHint()
    val captionLabel: @Composable () -> Unit = renderCaptionLabel()
    val bodyLabel: @Composable k6g.() -> Unit = renderBodyLabel()
    val summaryLabel: @Composable () -> Unit = renderSummary()
    val sectionHeader: @Composable k6g.() -> Unit = renderSectionHeader()
    val footerLabel: @Composable k6g.() -> Unit = renderFooterLabel()
    val linkIcon: @Composable () -> Unit = renderLinkIcon()
    val pathLabel: @Composable () -> Unit = renderPathLabel()
    val folderIcon: @Composable () -> Unit = renderFolderIcon()
    val menuLabel: @Composable () -> Unit = renderMenuLabel()
    val tooltipIcon: @Composable () -> Unit = renderTooltipIcon()

    private fun renderHeaderIcon(): @Composable () -> Unit {
        return {
            Icon(
                imageVector = ud6.a(Icons.Rounded),
                contentDescription = stringResource(ResourceIds.headerIconDescription)
            )
        }
    }

    private fun renderToolbarIcon(): @Composable () -> Unit {
        return {
            Icon(
                imageVector = pf7.a(Icons.Rounded),
                contentDescription = stringResource(ResourceIds.toolbarActionLabel)
            )
        }
    }

    /**
     * Draws the same vector as the toolbar icon but with a null content description, so
     * accessibility services treat it as decorative and skip it.
     */
    private fun renderTooltipIcon(): @Composable () -> Unit {
        return {
            Icon(
                imageVector = pf7.a(Icons.Rounded),
                contentDescription = null
            )
        }
    }

    /**
     * Shows the same string resource that serves as the toolbar icon's content description, so the
     * visible title and that icon's spoken label always match.
     */
    private fun renderTitle(): @Composable () -> Unit {
        return {
            Text(
                text = stringResource(ResourceIds.toolbarActionLabel)
            )
        }
    }

    private fun renderSubtitleLabel(): @Composable () -> Unit {
        return {
            Text(
                text = stringResource(ResourceIds.subtitleText)
            )
        }
    }

    /**
     * Shares its vector with the folder icon. This variant passes an 18 dp value through u1i.r and
     * is announced with the path text, while the folder icon has no description and is tinted.
     */
    private fun renderLinkIcon(): @Composable () -> Unit {
        return {
            val modifier = u1i.r(Modifier, 18.0F.dp)
            val description = stringResource(ResourceIds.pathText)
            val vector = fdb.a(Icons.Rounded)
            Icon(
                imageVector = vector,
                contentDescription = description,
                modifier = modifier
            )
        }
    }

    /**
     * Shows the pathText resource that also labels the link icon, styled with the typography value
     * from t(); the caption label uses that same style.
     */
    private fun renderPathLabel(): @Composable () -> Unit {
        return {
            Text(
                text = stringResource(ResourceIds.pathText),
                style = MaterialTheme.typography.t()
            )
        }
    }

    private fun renderFolderIcon(): @Composable () -> Unit {
        return {
            Icon(
                imageVector = fdb.a(Icons.Rounded),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.Z()
            )
        }
    }

    private fun renderMenuLabel(): @Composable () -> Unit {
        return {
            Text(
                text = stringResource(ResourceIds.menuText)
            )
        }
    }

    /**
     * Like the section header, scroll hint, error and footer factories, this returns a lambda
     * typed with a k6g receiver, so callers must invoke it on a k6g value.
     */
    private fun renderBodyLabel(): @Composable k6g.() -> Unit {
        return {
            Text(
                text = stringResource(ResourceIds.bodyText)
            )
        }
    }

    private fun renderSectionHeader(): @Composable k6g.() -> Unit {
        return {
            Text(
                text = stringResource(ResourceIds.sectionHeaderText)
            )
        }
    }

    private fun renderScrollHint(): @Composable k6g.() -> Unit {
        return {
            Text(
                text = stringResource(ResourceIds.scrollHintText)
            )
        }
    }

    private fun renderErrorText(): @Composable k6g.() -> Unit {
        return {
            Text(
                text = stringResource(ResourceIds.errorText)
            )
        }
    }

    private fun renderCaptionLabel(): @Composable () -> Unit {
        return {
            Text(
                text = stringResource(ResourceIds.captionText),
                style = MaterialTheme.typography.t()
            )
        }
    }

    /**
     * Wraps a fresh Modifier with NotebookSpacing.horizontal and NotebookSpacing.vertical through
     * whd.n, reading both values on every composition, and applies the typography value from g().
     */
    private fun renderSummary(): @Composable () -> Unit {
        return {
            val modifier = Modifier
            val horizontalPadding = NotebookSpacing.horizontal
            val verticalPadding = NotebookSpacing.vertical
            Text(
                text = stringResource(ResourceIds.summaryText),
                modifier = whd.n(modifier, horizontalPadding, verticalPadding),
                style = MaterialTheme.typography.g()
            )
        }
    }

    /**
     * Built the same way as the summary factory and differs only in its string resource, so any
     * change to spacing or style there must be repeated here to keep the two consistent.
     */
    private fun renderEmptyStateText(): @Composable () -> Unit {
        return {
            val modifier = Modifier
            val horizontalPadding = NotebookSpacing.horizontal
            val verticalPadding = NotebookSpacing.vertical
            Text(
                text = stringResource(ResourceIds.emptyStateText),
                modifier = whd.n(modifier, horizontalPadding, verticalPadding),
                style = MaterialTheme.typography.g()
            )
        }
    }

    private fun renderPlaceholder(): @Composable () -> Unit {
        return {
            Text(
                text = stringResource(ResourceIds.placeholderText)
            )
        }
    }

    private fun renderFooterLabel(): @Composable k6g.() -> Unit {
        return {
            Text(
                text = stringResource(ResourceIds.footerText)
            )
        }
    }
}
