package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Composable lambdas used by the browser screen.
 */
object BrowserScreenComposables {

    val fileIconSlot: @Composable () -> Unit = {
        Icon(
            Icons.Default.InsertDriveFile,
            contentDescription = stringResource(R.string.c4),
        )
    }

    val browserIconSlot: @Composable () -> Unit = {
        Icon(
            Icons.Default.FolderOpen,
            contentDescription = stringResource(R.string.Q3),
        )
    }

    /**
     * Button labels run with a RowScope receiver and use literal text, while icon descriptions come
     * from string resources.
     */
    val openButtonSlot: @Composable RowScope.() -> Unit = {
        Text(
            "Open",
        )
    }

    val trailingIconSlot: @Composable () -> Unit = {
        Icon(
            Icons.Default.Clear,
            contentDescription = stringResource(R.string.r4),
        )
    }

    val cancelButtonSlot: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val searchIconSlot: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = stringResource(R.string.Qp),
        )
    }

    /**
     * Unlike the other icons, this one is an auto-mirrored icon rather than a default one.
     */
    val folderIconSlot: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.DriveFileMove,
            contentDescription = stringResource(R.string.a),
        )
    }

}
