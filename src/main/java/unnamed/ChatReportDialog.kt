/*
 * Shows a dialog where the user types a chat problem report and sends it by opening an e-mail app.
 * The typed text lives in one saveable MutableState that both the text field and the Send button
 * use. Send passes the trimmed text and the model name to sendReportEmail, which adds app and
 * device details. The dialog closes only if an e-mail app opened.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

private const val SUPPORT_EMAIL = "support@mail.example"
private const val REPORT_SUBJECT = "Fylo PDF chat report"

@Composable
fun ChatReportDialog(modelName: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // rememberSaveable keeps the draft when the activity is recreated, for example on rotation.
    // The same state object goes to the field, which writes it, and to the Send button, which
    // reads it.
    val messageState = rememberSaveable { createMessageState() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = stringResource(ResourceIds.reportTitle)) },
        text = { ChatReportSheetContent(messageState) },
        confirmButton = { ChatReportActions(context, messageState, modelName, onDismiss) },
        dismissButton = { ChatReportDismissAction(onDismiss) }
    )
}

@Composable
private fun ChatReportDismissAction(onClose: () -> Unit) {
    TextButton(onClick = onClose) {
        Text(text = stringResource(ResourceIds.reportCancel))
    }
}

@Composable
private fun ChatReportActions(
    context: android.content.Context,
    messageState: MutableState<String>,
    modelName: String,
    onDismiss: () -> Unit
) {
    TextButton(
        onClick = { sendReport(context, modelName, onDismiss, messageState) },
        enabled = getMessage(messageState).isNotBlank()
    ) {
        Text(text = stringResource(ResourceIds.reportSend))
    }
}

private fun sendReport(
    context: android.content.Context,
    modelName: String,
    onDismiss: () -> Unit,
    messageState: MutableState<String>
) {
    val message = getMessage(messageState)
    // The dialog closes only when an e-mail activity started. If none exists, a toast is shown and
    // the dialog stays open with the draft intact.
    if (sendReportEmail(context, message.trim(), modelName)) {
        onDismiss()
    }
}

@Composable
private fun ChatReportSheetContent(
    messageState: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.itemSpacing)) {
        Text(
            text = stringResource(ResourceIds.reportDescription, SUPPORT_EMAIL),
            color = AppTheme.colors.secondaryText,
            style = AppTheme.typography.bodyMedium
        )
        OutlinedTextField(
            value = getMessage(messageState),
            onValueChange = { updateMessage(messageState, it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(text = stringResource(ResourceIds.reportPlaceholder)) },
            maxLines = 8,
            minLines = 4
        )
    }
}

private fun createMessageState(): MutableState<String> = mutableStateOf("")

/**
 * getMessage and updateMessage are the only reads and writes of the draft state in this file.
 */
private fun getMessage(messageState: MutableState<String>): String = messageState.value

private fun updateMessage(messageState: MutableState<String>, value: String) {
    messageState.value = value
}

// Opens an e-mail app prefilled with the report; returns false when no app can handle it.
private fun sendReportEmail(context: Context, message: String, modelName: String): Boolean {
    // The version text is built as "versionName (code)", for example "2.1 (57)". runCatching
    // catches any exception from the package lookup and leaves a failed Result instead of
    // crashing.
    val version =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.map { info ->
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION") info.versionCode.toLong()
            }
            "${info.versionName} ($code)"
        }
    val body =
        buildString {
            append(message)
            append("\n\n---\n")
            append("Fylo ")
            // If the lookup failed, the word "unknown" is printed in place of the version.
            append(if (version.isFailure) "unknown" else version.getOrNull())
            append("\nChat model: ")
            append(modelName)
            append("\nDevice: ")
            append(Build.MANUFACTURER)
            append(' ')
            append(Build.MODEL)
            append(", Android ")
            append(Build.VERSION.RELEASE)
            append(" (API ")
            append(Build.VERSION.SDK_INT)
            append(")\n")
        }
    // The subject and body are percent-encoded so that spaces, newlines and ampersands in the
    // user's text cannot split the mailto query into wrong parameters.
    val uri =
        Uri.parse(
            "mailto:${SUPPORT_EMAIL}?subject=${
                Uri.encode(
                    REPORT_SUBJECT
                )
            }&body=${Uri.encode(body)}"
        )
    // ACTION_SENDTO with a mailto URI limits the choice to mail apps. The same address, subject
    // and body are also set as extras for apps that read those instead of the URI.
    val intent =
        Intent(Intent.ACTION_SENDTO, uri).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, REPORT_SUBJECT)
            putExtra(Intent.EXTRA_TEXT, body)
        }
    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(
            context,
            context.getString(ResourceIds.reportNoEmailApp, SUPPORT_EMAIL),
            Toast.LENGTH_LONG
        ).show()
        false
    }
}
