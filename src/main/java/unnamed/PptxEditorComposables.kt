/*
 * Holds composable lambdas for the PPTX editor screen. Each lambda is a val that calls one private
 * composable, which emits either a Material rounded icon or a Text read from a string resource
 * through ResourceIds. Some lambdas take no receiver, and others take a ColumnScope or
 * LazyItemScope receiver, so they fit slots that require that scope. None of the bodies use the
 * receiver. Because the vals live in an object, each is created once and every caller gets the
 * same lambda instance.
 */
package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Composable lambdas used by the PPTX editor screen.
internal object PptxEditorComposables {

    /**
     * This is a stable reference that can be passed straight into slot parameters without creating
     * a new lambda on each recomposition.
     */
    val AppIconComposable: @Composable () -> Unit = { AppIcon() }

    @Composable
    private fun AppIcon() {
        // The description is looked up at composition time, so it follows the current locale and
        // configuration.
        Icon(
            imageVector = Icons.Rounded.Slideshow,
            contentDescription = stringResource(ResourceIds.appIconDescription)
        )
    }

    /**
     * This is a decorative icon with no content description. Padding of 18 dp on every side grows
     * a 24 dp icon to a 60 by 60 dp footprint.
     */
    val LeadingIconComposable: @Composable () -> Unit = { LeadingIcon() }

    @Composable
    private fun LeadingIcon() {
        Icon(
            imageVector = Icons.Rounded.Slideshow,
            contentDescription = null,
            modifier = Modifier.padding(18.dp)
        )
    }

    /**
     * Hint text is shown as a plain Text with the default style of the surrounding theme.
     */
    val HintTextComposable: @Composable () -> Unit = { HintText() }

    @Composable
    private fun HintText() {
        Text(text = stringResource(ResourceIds.hintText))
    }

    val SearchIconComposable: @Composable () -> Unit = { SearchIcon() }

    @Composable
    private fun SearchIcon() {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = stringResource(ResourceIds.searchIconDescription)
        )
    }

    /**
     * The ColumnScope receiver means this lambda can only be invoked from a ColumnScope, such as a
     * Column's content. The scope itself goes unused.
     */
    val PageTextComposable: @Composable ColumnScope.() -> Unit = { PageText() }

    @Composable
    private fun ColumnScope.PageText() {
        Text(text = stringResource(ResourceIds.pageText))
    }

    val LabelTextComposable: @Composable ColumnScope.() -> Unit = { LabelText() }

    @Composable
    private fun ColumnScope.LabelText() {
        Text(text = stringResource(ResourceIds.labelText))
    }

    /**
     * This has the same ColumnScope shape as PageTextComposable and LabelTextComposable, and
     * differs only in the resource read.
     */
    val CaptionTextComposable: @Composable ColumnScope.() -> Unit = { CaptionText() }

    @Composable
    private fun ColumnScope.CaptionText() {
        Text(text = stringResource(ResourceIds.captionText))
    }

    /**
     * With no receiver, this lambda can be used in any composable slot.
     */
    val SlideTextComposable: @Composable () -> Unit = { SlideText() }

    @Composable
    private fun SlideText() {
        Text(text = stringResource(ResourceIds.slideText))
    }

    val TitleTextComposable: @Composable () -> Unit = { TitleText() }

    @Composable
    private fun TitleText() {
        Text(text = stringResource(ResourceIds.titleText))
    }

    val SubtitleTextComposable: @Composable ColumnScope.() -> Unit = { SubtitleText() }

    @Composable
    private fun ColumnScope.SubtitleText() {
        Text(text = stringResource(ResourceIds.subtitleText))
    }

    val BodyTextComposable: @Composable () -> Unit = { BodyText() }

    @Composable
    private fun BodyText() {
        Text(text = stringResource(ResourceIds.bodyText))
    }

    /**
     * The LazyItemScope receiver ties this lambda to a lazy list item block.
     */
    val HeaderTextComposable: @Composable LazyItemScope.() -> Unit = { HeaderText() }

    @Composable
    private fun LazyItemScope.HeaderText() {
        // The primary color and the titleSmall style come from the current MaterialTheme, so the
        // header follows theme changes.
        Text(
            text = stringResource(ResourceIds.headerText),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall
        )
    }

    val BackIconComposable: @Composable () -> Unit = { BackIcon() }

    @Composable
    private fun BackIcon() {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(ResourceIds.backIconDescription)
        )
    }

    val MenuIconComposable: @Composable () -> Unit = { MenuIcon() }

    @Composable
    private fun MenuIcon() {
        Icon(
            imageVector = Icons.Rounded.Menu,
            contentDescription = stringResource(ResourceIds.menuIconDescription)
        )
    }

    val FolderIconComposable: @Composable () -> Unit = { FolderIcon() }

    @Composable
    private fun FolderIcon() {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription = stringResource(ResourceIds.folderIconDescription)
        )
    }

    val DetailIconComposable: @Composable () -> Unit = { DetailIcon() }

    @Composable
    private fun DetailIcon() {
        Icon(
            imageVector = Icons.Rounded.Info,
            contentDescription = stringResource(ResourceIds.detailIconDescription)
        )
    }

    val ShareIconComposable: @Composable () -> Unit = { ShareIcon() }

    @Composable
    private fun ShareIcon() {
        // The description reuses ResourceIds.labelText, the same string that LabelText displays.
        Icon(
            imageVector = Icons.Rounded.Share,
            contentDescription = stringResource(ResourceIds.labelText)
        )
    }

    val SettingsIconComposable: @Composable () -> Unit = { SettingsIcon() }

    @Composable
    private fun SettingsIcon() {
        Icon(
            imageVector = Icons.Rounded.Settings,
            contentDescription = stringResource(ResourceIds.settingsIconDescription)
        )
    }

    /**
     * This uses the same vector as AppIcon but with a null description, so accessibility services
     * skip it.
     */
    val EmptyIconComposable: @Composable () -> Unit = { EmptyIcon() }

    @Composable
    private fun EmptyIcon() {
        Icon(
            imageVector = Icons.Rounded.Slideshow,
            contentDescription = null
        )
    }

    val CloseIconComposable: @Composable () -> Unit = { CloseIcon() }

    @Composable
    private fun CloseIcon() {
        // The null description marks this icon as decorative. Any label has to come from the
        // surrounding control.
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = null
        )
    }

    val EditIconComposable: @Composable () -> Unit = { EditIcon() }

    @Composable
    private fun EditIcon() {
        // The null description leaves this icon without its own spoken label.
        Icon(
            imageVector = Icons.Rounded.Share,
            contentDescription = null
        )
    }

    val InfoIconComposable: @Composable () -> Unit = { InfoIcon() }

    @Composable
    private fun InfoIcon() {
        // This icon's description comes from ResourceIds.infoIconDescription.
        Icon(
            imageVector = Icons.Rounded.ArrowUpward,
            contentDescription = stringResource(ResourceIds.infoIconDescription)
        )
    }
}
