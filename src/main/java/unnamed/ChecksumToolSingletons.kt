/*
 * Holds the fixed pieces of the checksum screen (title, back and copy icons, the paste hint and
 * the body of the file-picker button) as composable lambdas stored in vals of one object. Each val
 * is created once, so every use shares the same lambda instance instead of building a new one.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the checksum tool screen. */
object ChecksumToolSingletons {

    val titleText: @Composable () -> Unit = { titleContent() }
    val backIcon: @Composable () -> Unit = { backIconContent() }
    /**
     * Has a RowScope receiver, so it fits only a slot that expects row content, such as the
     * content of a button.
     */
    val pickFileContent: @Composable RowScope.() -> Unit = { pickFileBody() }
    val pasteHintText: @Composable () -> Unit = { pasteHintContent() }
    val copyIcon: @Composable () -> Unit = { copyIconContent() }

    @Composable
    private fun backIconContent() {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    @Composable
    private fun copyIconContent() {
        Icon(Icons.Default.ContentCopy, "Copy", modifier = Modifier.size(18.dp))
    }

    @Composable
    private fun pasteHintContent() {
        Text("Paste expected hash to verify")
    }

    @Composable
    private fun titleContent() {
        Text(
            "Checksum", style = MaterialTheme.typography.titleMedium,
        )
    }

    @Composable
    private fun RowScope.pickFileBody() {
        // A null content description keeps accessibility services from announcing the icon; the
        // text next to it already names the action.
        Icon(Icons.Default.FileOpen, null)
        // The leading spaces make the gap between the icon and the text.
        Text("  Pick a file")
    }
}
