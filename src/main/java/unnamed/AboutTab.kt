/*
 * Pairs each About pane with the filled Material icon and the label its tab shows; an enum entry's
 * ordinal matches its place in that list.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.ui.graphics.vector.ImageVector

/** The About screen's panes, in the order they are listed. */
enum class AboutTab(val icon: ImageVector, val label: String) {
    UPDATE(Icons.Filled.SystemUpdate, "Updates"),
    PRIVACY(Icons.Filled.PrivacyTip, "Privacy policy"),
    LICENSES(Icons.Filled.Code, "Open-source licences"),
}
