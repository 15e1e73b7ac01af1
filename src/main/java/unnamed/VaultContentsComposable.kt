/*
 * Draws one row of the vault's file list: a file icon, the file's name, a size-and-date line and
 * an overflow button. Pressing the button writes the file into the shared selected state through
 * StoreFileAction, so code observing that state can act on the chosen file.
 */
package unnamed

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun composeFileRow(
    file: VaultFile,
    context: Context,
    selected: MutableState<VaultFile?>
) {
    Row(
        modifier = Modifier.padding(start = Spacing.horizontal, top = Spacing.vertical, bottom = Spacing.vertical),
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative icon, so it gives accessibility services no content description.
        Icon(imageVector = Icons.Default.InsertDriveFile, contentDescription = null, tint = AppTheme.colorScheme.primary)
        // Weight 1 gives the text column all width the icons leave, pushing the button to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            // Long names are cut to one line with an ellipsis.
            Text(
                text = file.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTheme.typography.titleSmall
            )
            // formatShortFileSize renders the byte count in the context's locale and units, joined
            // to the formatted added time by a middle dot.
            Text(
                text = "${Formatter.formatShortFileSize(context, file.size)} · ${FormatHelper.formatDateTime(file.added)}",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colorScheme.onSurfaceVariant
            )
        }
        IconButton(
            onClick = StoreFileAction(
                vaultFile = file,
                selected = selected
            ),
        ) {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = stringResource(StringIds.moreOptionsFor, file.name)
            )
        }
    }
}
