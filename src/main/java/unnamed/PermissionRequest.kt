/*
 * Wraps two permission actions as lambdas that survive recomposition. One launches the runtime
 * request for the storage read permission and passes the grant to a callback. The other opens this
 * app's page in the system settings.
 */
package unnamed

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Asks for the storage read permission; [onResult] gets whether it was granted. */
@Composable
fun rememberPermissionRequest(onResult: (Boolean) -> Unit): () -> Unit {
    // The launcher has to be registered during composition, before the returned lambda is ever
    // called; the result goes straight to onResult.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onResult)
    // Keyed on the launcher, so callers get the same lambda until the launcher changes.
    return remember(launcher) { { launcher.launch(Manifest.permission.READ_EXTERNAL_STORAGE) } }
}

/** Opens this app's page in the system settings. */
@Composable
fun rememberOpenSettingsAction(): () -> Unit {
    val context = LocalContext.current
    return remember(context) {
        {
            // The package-scheme URI built from this app's package name picks this app's own
            // details page.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            // NEW_TASK lets the intent start from a context that is not an Activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
