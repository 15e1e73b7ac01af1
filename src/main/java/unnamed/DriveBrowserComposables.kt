/*
 * Supplies fixed icon and text slot content for a drive-browser screen as composable lambdas
 * stored on a singleton object, so each is created once and the same instance is handed to every
 * caller. The cloud icon passes a null content description, so accessibility services skip it as
 * decorative.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object DriveBrowserComposables {

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, "Refresh")
    }

    val uploadText: @Composable () -> Unit = {
        Text("Upload")
    }

    val newFolderIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.CreateNewFolder, "New folder")
    }

    val cloudIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Cloud, null)
    }

    val nameText: @Composable () -> Unit = {
        Text("Name")
    }

    /**
     * The RowScope receiver lets this lambda be passed directly as a button's content slot, which
     * runs inside a Row.
     */
    val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The label is looked up through stringResource each time it composes, so it follows the
     * current locale and configuration.
     */
    val labelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringIds.driveBrowserAction));
    }
}
