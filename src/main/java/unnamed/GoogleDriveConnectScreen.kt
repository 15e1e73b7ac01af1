/*
 * Connecting Google Drive, written from GoogleDriveComposables: the connection state the Drive
 * repository publishes, and its connect, verify, disconnect and account-change actions. Google's
 * consent screen is started through the PendingIntent the repository hands back.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/** Google Drive's connection page (route `google_drive`); [onOpenDrive] opens the Drive browser. */
@Composable
fun GoogleDriveConnectScreen(onBack: () -> Unit, onOpenDrive: () -> Unit, modifier: Modifier = Modifier) {
    // The context is used only to reach the clipboard service in the configuration branch.
    val context = LocalContext.current
    val drive = LocalAppContainer.current.driveRepository
    // Everything shown below comes from this state: the message, the busy bar, the button
    // enablement and which actions the status branch offers.
    val state by drive.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The consent screen's result intent goes to the repository. Only a Granted outcome goes on to
    // verifyConnection, in this composition's scope. Any other outcome leaves the state as the
    // repository set it.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (drive.processAuthorizationResult(result.data) == AuthorizationOutcome.Granted) {
            scope.launch { drive.verifyConnection() }
        }
    }
    // beginAuthorization either succeeds at once, and then verifies, or hands back a
    // PendingIntent, which is launched through the consent launcher above. fresh is true only for
    // the "different account" button.
    val connect: (Boolean) -> Unit = { fresh ->
        drive.beginAuthorization(
            onResolution = { intent -> consent.launch(IntentSenderRequest.Builder(intent).build()) },
            onSuccess = { scope.launch { drive.verifyConnection() } },
            onError = { },
            freshConnection = fresh,
        )
    }
    ScrollingPage(GoogleDriveComposables.lambdaGoogleDriveTitle, GoogleDriveComposables.lambdaBackIcon, onBack, modifier) {
        GoogleDriveComposables.lambdaConnectionHeader(this)
        Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The same isBusy flag disables most action buttons below, so a connect, verify or
        // disconnect can't be started while one runs.
        if (state.isBusy) LinearProgressIndicator()
        GoogleDriveComposables.lambdaDivider(this)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
            when (state.status) {
                DriveConnectionStatus.AUTHORIZED -> {
                    // Opening the Drive browser isn't disabled while busy, unlike the other
                    // authorized actions.
                    Button(onClick = onOpenDrive, shapes = ButtonDefaults.shapes(), content = GoogleDriveComposables.lambdaAccountAction)
                    OutlinedButton(
                        onClick = { scope.launch { drive.verifyConnection() } },
                        enabled = !state.isBusy,
                        shapes = ButtonDefaults.shapes(),
                        content = GoogleDriveComposables.lambdaVerify,
                    )
                    // The disconnect callback is empty, so this page sees the outcome only through
                    // drive.state.
                    OutlinedButton(
                        onClick = { drive.disconnect { } },
                        enabled = !state.isBusy,
                        shapes = ButtonDefaults.shapes(),
                        content = GoogleDriveComposables.lambdaDisconnect,
                    )
                    // connect(true) asks the repository for a fresh connection, so another account
                    // can be chosen.
                    TextButton(onClick = { connect(true) }, enabled = !state.isBusy, content = GoogleDriveComposables.lambdaUseDifferentAccount)
                }
                DriveConnectionStatus.READY_TO_AUTHORIZE -> Button(
                    onClick = { connect(false) },
                    enabled = !state.isBusy,
                    shapes = ButtonDefaults.shapes(),
                    content = GoogleDriveComposables.lambdaConnectGoogleDrive,
                )
                // An error offers the same connect(false) as the ready state, only with a sign-in
                // label.
                DriveConnectionStatus.ERROR -> Button(
                    onClick = { connect(false) },
                    enabled = !state.isBusy,
                    shapes = ButtonDefaults.shapes(),
                    content = GoogleDriveComposables.lambdaSignIn,
                )
                DriveConnectionStatus.NEEDS_CLOUD_CONFIGURATION -> {
                    // The OAuth client must list this package and signing certificate.
                    val details = "${state.packageName}\n${state.signingSha1 ?: "unknown signing certificate"}"
                    Text(details, style = MaterialTheme.typography.bodySmall)
                    // Copies exactly the text shown above, with the clip label "Google Cloud".
                    // This button stays enabled while busy.
                    OutlinedButton(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Google Cloud", details))
                        },
                        shapes = ButtonDefaults.shapes(),
                        content = GoogleDriveComposables.lambdaCopyDescription,
                    )
                }
            }
        }
    }
}
