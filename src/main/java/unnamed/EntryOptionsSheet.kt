/*
 * Builds the long-press action list for one entry and passes it to GroupedActionSheet, titled with
 * the entry's name. A nullable callback decides whether its row exists at all. The flag parameters
 * (isFavorite, isBookmarked, hasShortcut, showPremiumBadge, isHidden) only change a row's icon or
 * label, never whether it is there. Rows whose callbacks default to a no-op are always listed,
 * even when the caller leaves the callback out.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shortcut
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The long-press sheet of one entry: an action row for each callback given (null ones are left off). */
@Composable
fun EntryOptionsSheet(
    entry: FileEntry,
    onOpen: () -> Unit,
    onRename: (() -> Unit)?,
    onCopy: (() -> Unit)?,
    onCut: (() -> Unit)?,
    onShare: () -> Unit,
    onDelete: (() -> Unit)?,
    onDetails: () -> Unit,
    onOpenWith: () -> Unit,
    onDismiss: () -> Unit,
    onOpenInViewer: (() -> Unit)?,
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
    isBookmarked: Boolean = false,
    onToggleBookmark: () -> Unit = {},
    hasShortcut: Boolean = false,
    onToggleShortcut: (() -> Unit)? = null,
    onFolderSettings: (() -> Unit)? = null,
    showPremiumBadge: Boolean = false,
    onEncrypt: (() -> Unit)? = null,
    isHidden: Boolean = false,
    onToggleHidden: (() -> Unit)? = null,
    onInspect: (() -> Unit)? = null,
    onSaveCopy: (() -> Unit)? = null,
    onCompress: () -> Unit = {},
    onExtract: () -> Unit = {},
    onDuplicate: () -> Unit = {},
    onCopyPath: () -> Unit = {},
    onShowPath: (() -> Unit)? = null,
) {
    // Resolved before the list is built; the other labels are resolved inside buildList, whose
    // inline block still runs in this composition.
    val open = stringResource(R.string.action_open)
    // The order of the add calls is the row order the sheet receives: opening, then copying and
    // sharing, then marks, then paths, with Delete last.
    val items = buildList {
        add(ActionItem(Icons.Default.Folder, open, action = onOpen))
        add(ActionItem(Icons.Default.OpenInNew, stringResource(R.string.action_open_with), action = onOpenWith))
        // A null callback drops its row entirely and the next present row moves up. The same holds
        // for every `?.let` row below.
        onOpenInViewer?.let { add(ActionItem(Icons.Default.Visibility, "Open in viewer", action = it)) }
        onRename?.let { add(ActionItem(Icons.Default.DriveFileRenameOutline, stringResource(R.string.action_rename), action = it)) }
        onCopy?.let { add(ActionItem(Icons.Default.ContentCopy, stringResource(R.string.action_copy), action = it)) }
        onCut?.let { add(ActionItem(Icons.Default.ContentCut, "Cut", action = it)) }
        // Duplicate, Share and Compress take non-null callbacks, two of them with no-op defaults,
        // so every entry lists them.
        add(ActionItem(Icons.Default.FileCopy, "Duplicate", action = onDuplicate))
        onSaveCopy?.let { add(ActionItem(Icons.Default.Save, "Save a copy", action = it)) }
        add(ActionItem(Icons.Default.Share, stringResource(R.string.action_share), action = onShare))
        add(ActionItem(Icons.Default.Archive, stringResource(R.string.action_compress), action = onCompress))
        // Directories get no Extract row; every non-directory gets one, whatever its type.
        if (!entry.isDirectory) add(ActionItem(Icons.Default.Unarchive, stringResource(R.string.action_extract), action = onExtract))
        // The label is the same in both states; only the filled or outlined star shows whether the
        // entry is already a favourite.
        add(ActionItem(if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder, stringResource(R.string.action_add_favorite), action = onToggleFavorite))
        add(ActionItem(if (isBookmarked) Icons.Default.Bookmark else Icons.Default.BookmarkBorder, "Bookmark", action = onToggleBookmark))
        // hasShortcut changes only the label; the same callback serves both adding and removing.
        onToggleShortcut?.let { add(ActionItem(Icons.Default.Shortcut, if (hasShortcut) "Remove shortcut" else "Add shortcut", action = it)) }
        onFolderSettings?.let { add(ActionItem(Icons.Default.Edit, if (showPremiumBadge) "Folder style (Premium)" else "Folder style", action = it)) }
        onEncrypt?.let { add(ActionItem(Icons.Default.Lock, stringResource(R.string.action_encrypt), action = it)) }
        // A hidden entry gets the open-eye icon and the unhide label, so the row names what the
        // tap will do.
        onToggleHidden?.let {
            add(ActionItem(if (isHidden) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                stringResource(if (isHidden) R.string.action_unhide else R.string.action_hide), action = it))
        }
        onInspect?.let { add(ActionItem(Icons.Default.Search, "Inspect", action = it)) }
        // Copy path is always listed, while Show path appears only with its callback and shares
        // the Info icon with Properties.
        add(ActionItem(Icons.Default.Link, stringResource(R.string.action_copy_path), action = onCopyPath))
        onShowPath?.let { add(ActionItem(Icons.Default.Info, "Show path", action = it)) }
        add(ActionItem(Icons.Default.Info, stringResource(R.string.action_properties), action = onDetails))
        // Delete comes last and is the only row flagged isDestructive.
        onDelete?.let { add(ActionItem(Icons.Default.Delete, stringResource(R.string.action_delete), isDestructive = true, action = it)) }
    }
    GroupedActionSheet(items, onDismiss, title = entry.name)
}
