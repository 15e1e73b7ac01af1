/*
 * Shows Shizuku state in Compose and acts on it: shizukuStatusText maps the enabled flag and
 * status to a string resource, the dialog passes its button clicks to the caller, and
 * handleShizukuStatus launches the app, opens an install page or calls ShizukuManager.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.elmedor.fylofilemanager.data.shizuku.ShizukuManager

@Composable
fun ShizukuDisclosureDialog(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside the dialog counts as cancelling, since onDismissRequest reuses onCancel.
    AlertDialog(
        onDismissRequest = onCancel,
        icon = { Icon(Icons.Default.PrivacyTip, contentDescription = null) },
        title = { Text(stringResource(ResourceIds.shizukuDisclosureTitle)) },
        text = { Text(stringResource(ResourceIds.shizukuDisclosureMessage)) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(ResourceIds.shizukuDisclosureConfirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(stringResource(ResourceIds.shizukuDisclosureCancel))
            }
        },
    )
}

@Composable
fun shizukuStatusText(enabled: Boolean, status: ShizukuStatus): String {
    return stringResource(
        when {
            !enabled -> ResourceIds.shizukuStatusDisabled
            status == ShizukuStatus.NOT_INSTALLED -> ResourceIds.shizukuStatusNotInstalled
            status == ShizukuStatus.NOT_RUNNING -> ResourceIds.shizukuStatusNotRunning
            status == ShizukuStatus.NEEDS_PERMISSION -> ResourceIds.shizukuStatusNeedsPermission
            status == ShizukuStatus.DENIED -> ResourceIds.shizukuStatusDenied
            status == ShizukuStatus.CONNECTING -> ResourceIds.shizukuStatusConnecting
            status == ShizukuStatus.CONNECTED -> ResourceIds.shizukuStatusConnected
            else -> ResourceIds.shizukuStatusFailed
        },
    )
}

fun handleShizukuStatus(
    context: Context,
    manager: ShizukuManager,
    enabled: Boolean,
    status: ShizukuStatus,
    onRetryRoot: (() -> Unit)? = null,
    onNeedsDisclosure: () -> Unit,
) {
    // onRetryRoot runs on every enabled call, before the status is handled, and never when
    // disabled.
    if (enabled) {
        onRetryRoot?.invoke()
    }
    if (!enabled) {
        onNeedsDisclosure()
        return
    }

    when (status) {
        ShizukuStatus.NOT_INSTALLED -> openShizukuInstall(context)

        ShizukuStatus.NOT_RUNNING -> {
            // An app that cannot be launched is treated as missing, so the install page opens.
            if (!launchShizukuApp(context)) {
                openShizukuInstall(context)
            }
        }

        ShizukuStatus.DENIED -> {
            // For DENIED the app is opened first, and permission is requested only if that launch
            // fails.
            if (!launchShizukuApp(context)) manager.requestPermission()
        }

        ShizukuStatus.FAILED,
        ShizukuStatus.CONNECTING,
            -> manager.resetConnection()

        ShizukuStatus.CONNECTED -> manager.refreshStatus()

        else -> manager.requestPermission()
    }
}

/**
 * Returns false when no launch intent is found or when the lookup or the start throws; NEW_TASK
 * lets a non-Activity context start it.
 */
fun launchShizukuApp(context: Context): Boolean {
    val intent = runCatching {
        context.packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api")
    }.getOrNull() ?: return false
    return runCatching {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
}

fun openShizukuInstall(context: Context) {
    val marketIntent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=moe.shizuku.privileged.api"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (runCatching { context.startActivity(marketIntent) }.isSuccess) return

    // No store app handled the market link, so fall back to the web page.
    val webIntent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://shizuku.rikka.app/"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A failure here is swallowed, so the call can end with nothing opened.
    runCatching { context.startActivity(webIntent) }
}
