package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Pattern
import androidx.compose.ui.graphics.vector.ImageVector

/** A lock type the app lock can be set up with, as the setup screen lists it. */
enum class LockChoice(val method: LockMethod, val icon: ImageVector, val title: String, val subtitle: String) {
    PIN(LockMethod.PIN, Icons.Filled.Dialpad, "PIN", "At least 4 digits"),
    PATTERN(LockMethod.PATTERN, Icons.Filled.Pattern, "Pattern", "Connect at least 4 dots"),
    PASSWORD(LockMethod.PASSWORD, Icons.Filled.Password, "Password", "At least 4 characters"),
    DEVICE(LockMethod.DEVICE, Icons.Filled.Fingerprint, "Device lock", "Fingerprint, face or the screen lock"),
}
