package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object DriveBrowserComposables {

    val backIcon: @Composable () -> Unit = {
        Icon(do0.a(Icons.AutoMirrored.Rounded), "Back")
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(xuf.a(za9.a), "Refresh")
    }

    val uploadText: @Composable () -> Unit = {
        Text("Upload")
    }

    val newFolderIcon: @Composable () -> Unit = {
        Icon(wn4.a(za9.a), "New folder")
    }

    /**
     * A null content description marks this icon as decorative, so accessibility services skip it.
     */
    val cloudIcon: @Composable () -> Unit = {
        Icon(vs2.a(za9.a), null)
    }

    val nameText: @Composable () -> Unit = {
        Text("Name")
    }

    val cancelText: @Composable k6g.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Unlike the hard-coded labels above, this text comes from a string resource and follows the
     * device locale.
     */
    val labelText: @Composable k6g.() -> Unit = {
        Text(stringResource(StringIds.driveBrowserAction));
    }
}
