/*
 * Holds the fixed composable lambdas that screens pass as slot content for toolbar titles, icons,
 * dialog texts and button labels. Each property is a val in an object, so its lambda is built
 * once, when the object is first used, and every caller gets that same instance. The receiver type
 * of each lambda decides which slot it fits: a plain () -> Unit slot, or ColumnScope, RowScope or
 * RowLayoutScope content. Most lambdas look up a string resource when they compose. Some use fixed
 * English literals instead.
 */
package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp


/**
 * A lambda reads theme typography and resources only when it is invoked inside a composition, not
 * when the object is initialized, so a theme or configuration change still reaches the shared
 * instances.
 */
internal object ComposableSingletons {
    val toolbarTitle: @Composable () -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.toolbarTitle),
            style = MaterialTheme.typography.titleStyle
        )
    }

    val navigationIcon: @Composable () -> Unit = {
        IconImage(
            imageVector = PrimaryIcons.navigation,
            contentDescription = resourceString(ResourceIds.navigationIconLabel)
        )
    }

    val secondActionIcon: @Composable () -> Unit = {
        IconImage(
            imageVector = PrimaryIcons.secondAction,
            contentDescription = resourceString(ResourceIds.secondActionIconLabel)
        )
    }

    val ratingText: @Composable () -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.ratingLabel),
            style = MaterialTheme.typography.headingStyle
        )
    }

    /**
     * The text is a literal rather than a resource. NotebookSpacing.medium and
     * NotebookSpacing.small go to symmetricPadding in that order, so swapping them changes which
     * padding value comes first.
     */
    val tapToKeepText: @Composable () -> Unit = {
        TextLabel(
            text = "Tap the object to keep",
            modifier = UiModifier.symmetricPadding(
                NotebookSpacing.medium,
                NotebookSpacing.small
            ),
            style = MaterialTheme.typography.hintStyle
        )
    }

    val galleryIcon: @Composable () -> Unit = {
        IconImage(
            imageVector = PrimaryIcons.gallery,
            contentDescription = resourceString(ResourceIds.galleryIconLabel)
        )
    }

    val listIcon: @Composable () -> Unit = {
        IconImage(
            imageVector = SecondaryIcons.list,
            contentDescription = resourceString(ResourceIds.listIconLabel)
        )
    }

    /**
     * The icon has no content description and is placed inside LayoutBox with BoxAlignment.center.
     */
    val boxLayout: @Composable () -> Unit = {
        LayoutBox(
            contentAlignment = BoxAlignment.center
        ) {
            IconImage(
                imageVector = SecondaryIcons.boxed,
                contentDescription = null
            )
        }
    }

    val dialogMessageText: @Composable () -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.dialogMessage)
        )
    }

    /**
     * Emits only a text label from ResourceIds.featureLabel, with no image, whatever the property
     * name suggests.
     */
    val featureIcon: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.featureLabel)
        )
    }

    /**
     * Emits three children in order: an icon at Dimen(18.0f) with no description, a Gap of
     * NotebookSpacing.small width, then the placeholder label. Reordering these calls changes
     * their order on screen.
     */
    val placeholderIcon: @Composable RowLayoutScope.() -> Unit = {
        IconImage(
            imageVector = SecondaryIcons.placeholder,
            contentDescription = null,
            modifier = UiModifier.fixedSize(Dimen(18.0f))
        )
        Gap(UiModifier.fixedWidth(NotebookSpacing.small))
        TextLabel(
            text = resourceString(ResourceIds.placeholderLabel)
        )
    }

    val bodyText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.bodyLabel)
        )
    }

    val hintText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.hintLabel)
        )
    }

    val noteText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.noteLabel)
        )
    }

    /**
     * Shows the same ResourceIds.hintLabel text as hintText, but it is a separate instance, so a
     * caller that compares slot identity sees the two as different.
     */
    val altHintText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = resourceString(ResourceIds.hintLabel)
        )
    }

    /**
     * downloadText and notNowText are fixed literals, so their text does not change with the app's
     * string resources.
     */
    val downloadText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = "Download"
        )
    }

    val notNowText: @Composable RowLayoutScope.() -> Unit = {
        TextLabel(
            text = "Not now"
        )
    }

    // Dialog and button slots (each slot's lambda is kept once; one shared instance per slot).
    val slot424: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.confirmText424))
    }

    /**
     * The numeric suffixes are only names. Several slots share one resource: slot741, slot814 and
     * slot723 show actionText, and slot745, slot818, slot869 and slot1188 show dismissText.
     */
    val slot426: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText426))
    }

    val slot439: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.confirmText439))
    }

    val slot441: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText441))
    }

    val slot515: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.buttonText515))
    }

    /**
     * Unlike its ColumnScope neighbours, slot524 has no receiver, so it fits a plain composable
     * slot.
     */
    val slot524: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText524))
    }

    val slot553: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.buttonText553))
    }

    val slot741: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.actionText))
    }

    val slot745: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText))
    }

    /**
     * slot723, slot769 and slot1162 style their text with typography.t(). The other Text slots
     * here use Text's default style.
     */
    val slot723: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.actionText),
            style = MaterialTheme.typography.t()
        )
    }

    val slot734: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText734))
    }

    val slot814: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.actionText))
    }

    val slot818: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText))
    }

    val slot769: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.titleText769),
            style = MaterialTheme.typography.t()
        )
    }

    val slot783: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText783))
    }

    val slot791: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText791))
    }

    val slot866: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.confirmText866))
    }

    val slot869: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText))
    }

    val slot864: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText864))
    }

    val slot1184: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.confirmText1184))
    }

    val slot1188: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissText))
    }

    val slot1162: @Composable () -> Unit = {
        Text(
            text = stringResource(ResourceIds.titleText1162),
            style = MaterialTheme.typography.t()
        )
    }

    val slot1177: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.messageText1177))
    }

    // Slots of the dual-pane screen.
    val titleText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dual_pane_title),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.B()
        )
    }
    val dualPaneNavigationIcon: @Composable () -> Unit = {
        Icon(do0.a(xa9.a), stringResource(R.string.cd_navigation))
    }
    val toolbarActionIcon: @Composable () -> Unit = {
        Icon(ozi.a(za9.a), stringResource(R.string.cd_toolbar_action))
    }
    val toolbarMenuIcon: @Composable () -> Unit = {
        Icon(q8c.a(za9.a), stringResource(R.string.cd_toolbar_menu))
    }
    val menuItemText: @Composable () -> Unit = {
        Text(stringResource(R.string.menu_item_label))
    }
    /**
     * A null content description marks this Material3 Icon as decorative, so accessibility
     * services do not announce it.
     */
    val menuItemIcon: @Composable () -> Unit = {
        Icon(gr2.a(za9.a), null)
    }
    /**
     * The three dialog texts below take a RowScope receiver, so they only fit row-scoped content
     * such as a button body.
     */
    val dialogActionText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dialog_action))
    }
    val dialogConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dialog_confirm))
    }
    val dialogDismissText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dialog_dismiss))
    }
    val dialogTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dialog_title),
            style = MaterialTheme.typography.t()
        )
    }
    /**
     * compressLabel2 (RowScope) and compressLabel (no receiver) show the same literal in different
     * kinds of slot. renameLabel and renameLabel2 split the same way, while cancelLabel and
     * cancelLabel2 are both RowScope.
     */
    val compressLabel2: @Composable RowScope.() -> Unit = {
        Text("Compress")
    }
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val compressLabel: @Composable () -> Unit = {
        Text("Compress")
    }
    val archiveNameLabel: @Composable () -> Unit = {
        Text("Archive name")
    }
    val renameLabel: @Composable RowScope.() -> Unit = {
        Text("Rename")
    }
    val cancelLabel2: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val renameLabel2: @Composable () -> Unit = {
        Text("Rename")
    }
    val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }
    val headerLeadingIcon: @Composable () -> Unit = {
        Icon(ho0.a(za9.a), stringResource(R.string.cd_header_leading), Modifier.size(20.dp))
    }
    val headerTrailingIcon: @Composable () -> Unit = {
        Icon(xqg.a(za9.a), stringResource(R.string.cd_header_trailing), Modifier.size(20.dp))
    }
    val headerExtraIcon: @Composable () -> Unit = {
        Icon(xuf.a(za9.a), stringResource(R.string.cd_header_extra), Modifier.size(20.dp))
    }
    /**
     * compactItemIcon is 16.dp, smaller than the 20.dp header and item icons. It uses the same
     * vector call as rowPrimaryIcon, but with its own size and description.
     */
    val compactItemIcon: @Composable () -> Unit = {
        Icon(jr2.a(za9.a), stringResource(R.string.cd_compact_item), Modifier.size(16.dp))
    }
    val itemLeadingIcon: @Composable () -> Unit = {
        Icon(ud.a(za9.a), stringResource(R.string.cd_item_leading), Modifier.size(20.dp))
    }
    /**
     * The row icons take their size from getDividerInset(), which is called each time the lambda
     * composes, so they follow that value rather than a fixed dp.
     */
    val rowPrimaryIcon: @Composable () -> Unit = {
        Icon(jr2.a(za9.a), stringResource(R.string.cd_row_primary), Modifier.size(getDividerInset()))
    }
    val rowSecondaryIcon: @Composable () -> Unit = {
        Icon(el2.a(za9.a), stringResource(R.string.cd_row_secondary), Modifier.size(getDividerInset()))
    }
    val rowTertiaryIcon: @Composable () -> Unit = {
        Icon(tf4.a(za9.a), stringResource(R.string.cd_row_tertiary), Modifier.size(getDividerInset()))
    }
    /**
     * Only this row icon and dualPaneNavigationIcon pass xa9.a. The other icons pass za9.a.
     */
    val rowMirroredIcon: @Composable () -> Unit = {
        Icon(j06.a(xa9.a), stringResource(R.string.cd_row_mirrored), Modifier.size(getDividerInset()))
    }
}
