/*
 * Holds composable lambdas for the app lock screen: button contents and a password label. They are
 * object properties, so callers can pass the same instances as content slots.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object AppLockScreenComposables {
    val unlockButtonLambda: @Composable (RowScope.() -> Unit) = { Text("Unlock") }
    val passwordLabelLambda: @Composable (() -> Unit) = { Text("Password") }
    val unlockLambda: @Composable (RowScope.() -> Unit) = { Text("Unlock") }
    /**
     * Puts an 18dp fingerprint icon before the text. The two leading spaces in the label make the
     * gap between them.
     */
    val unlockIconLambda: @Composable (RowScope.() -> Unit) = { Icon(
        imageVector = Icons.Filled.Fingerprint,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    ); Text("  Unlock") }
    val startOverLambda: @Composable (RowScope.() -> Unit) = { Text("Start over") }
}
