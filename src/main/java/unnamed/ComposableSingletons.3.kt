package unnamed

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

// Shared composable lambdas used by the dual-pane screen.
object ComposableSingletons {
    /**
     * Each property is initialised once with the object, so every caller gets the same lambda
     * instance on every recomposition instead of a fresh one.
     */
    val titleText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.dual_pane_title),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.B()
        )
    }
    val navigationIcon: @Composable () -> Unit = {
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
     * A null content description leaves this icon out of accessibility semantics, so the menu item
     * text is what gets announced.
     */
    val menuItemIcon: @Composable () -> Unit = {
        Icon(gr2.a(za9.a), null)
    }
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
     * The text matches compressLabel, but the RowScope receiver makes the two types incompatible,
     * so each slot kind needs its own lambda; the same holds for the Cancel and Rename pairs.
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
    val compactItemIcon: @Composable () -> Unit = {
        Icon(jr2.a(za9.a), stringResource(R.string.cd_compact_item), Modifier.size(16.dp))
    }
    val itemLeadingIcon: @Composable () -> Unit = {
        Icon(ud.a(za9.a), stringResource(R.string.cd_item_leading), Modifier.size(20.dp))
    }
    /**
     * These four row icons take their size from getDividerInset(), so changing that value resizes
     * them along with the divider inset; compactItemIcon draws the same jr2 image at a fixed
     * 16.dp.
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
    val rowMirroredIcon: @Composable () -> Unit = {
        Icon(j06.a(xa9.a), stringResource(R.string.cd_row_mirrored), Modifier.size(getDividerInset()))
    }
}
