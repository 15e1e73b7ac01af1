/*
 * Gives composables a callback that asks for storage access. On Android 11 and later, the callback
 * skips the runtime prompt and goes straight to FileUris.onAccessDenied. On older versions, it
 * launches one request for both read and write permission. The result handler takes a granted
 * write permission as success, and otherwise reports denial only when no rationale would be shown.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat

private fun ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>.requestStoragePermission(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        FileUris.onAccessDenied(context)
        return
    }

    val readPermission = Manifest.permission.READ_EXTERNAL_STORAGE
    val writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE

    try {
        launch(arrayOf(readPermission, writePermission))
    } catch (_: Throwable) {
        FileUris.onAccessDenied(context)
    }
}

private fun onPermissionsResult(
    context: Context,
    result: Map<String, Boolean>
) {
    // Only write access is checked, so a read-only grant still counts as refused.
    if (result[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true) return

    val shouldShowRequestPermissionRationale = context.findActivity()
        ?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.WRITE_EXTERNAL_STORAGE) }

    // A null result (no activity found) and false both count as denial; only true skips it.
    if (shouldShowRequestPermissionRationale != true) FileUris.onAccessDenied(context)
}

// Unwraps context wrappers until the hosting activity is found.
fun Context.findActivity(): Activity? {
    var current: Context = this
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}

@Composable
fun rememberStorageAccessRequest(): () -> Unit {
    val context = LocalContext.current

    val activityResultLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { onPermissionsResult(context, it) }
    )

    // Keyed on context and launcher, so the returned lambda stays the same across recompositions
    // until one of them changes.
    return remember(context, activityResultLauncher) {
        { activityResultLauncher.requestStoragePermission(context) }
    }
}
