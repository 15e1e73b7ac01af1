/*
 * Draws the action bar for a multi-selection as a rounded, elevated surface holding a single row
 * of icon buttons, each wired straight to one of the callbacks. The bar keeps no state of its own:
 * the caller decides what each action does with the current selection. Leaving onEncrypt null is
 * the only way to change which buttons appear.
 */
package unnamed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EnhancedEncryption
import androidx.compose.material.icons.filled.FlipToBack
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** The floating bar of actions on the selected entries; Encrypt shows only when [onEncrypt] is given. */
@Composable
fun SelectionActionBar(
    onCopy: () -> Unit,
    onCut: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onCompress: () -> Unit,
    onSendPaths: () -> Unit,
    onLock: () -> Unit,
    onInvertSelection: () -> Unit,
    onEncrypt: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The extraLarge shape and the matching tonal and shadow elevation make the bar read as
    // floating above the list it covers.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 3.dp,
        shadowElevation = 3.dp,
    ) {
        Row(Modifier.padding(horizontal = 4.dp)) {
            BarAction(Icons.Filled.ContentCopy, "Copy", onCopy)
            BarAction(Icons.Filled.ContentCut, "Cut", onCut)
            BarAction(Icons.Filled.Share, "Share", onShare)
            BarAction(Icons.Filled.Archive, "Compress", onCompress)
            BarAction(Icons.Filled.Link, "Send paths", onSendPaths)
            BarAction(Icons.Filled.Lock, "Lock", onLock)
            // Encrypt sits between Lock and Invert selection only when a handler is passed;
            // without it the row has eight buttons.
            if (onEncrypt != null) BarAction(Icons.Filled.EnhancedEncryption, "Encrypt", onEncrypt)
            BarAction(Icons.Filled.FlipToBack, "Invert selection", onInvertSelection)
            // Delete comes last, at the opposite end of the row from Copy.
            BarAction(Icons.Filled.Delete, "Delete", onDelete)
        }
    }
}

@Composable
private fun BarAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The label doubles as the icon's content description, the only text accessibility services
    // get for each button.
    IconButton(onClick = onClick) { Icon(icon, contentDescription = label) }
}
