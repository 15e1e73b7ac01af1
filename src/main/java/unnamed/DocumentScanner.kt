/*
 * Builds a Compose-held action that scans a document with the ML Kit document scanner and asks the
 * user where to save the resulting PDF. Calling the action runs startScan, which fetches the
 * scanner's intent and launches it through the scan launcher. handleScanResult then keeps the
 * scanned PDF's uri in a remembered state and opens a create-document picker. saveScannedPdf takes
 * and clears that uri and copies the PDF to the chosen destination on the IO dispatcher. Failures
 * reach onResult as false, a finished copy as true, and a cancelled scanner calls nothing.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.IntentSender
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun handleScanResult(
    launcher: ActivityResultLauncher<String>,
    onResult: (Boolean) -> Unit,
    pendingUri: MutableState<Uri?>,
    result: ActivityResult,
) {
    // A cancelled or failed scanner activity returns here without calling onResult.
    if (result.resultCode != Activity.RESULT_OK) return
    // The result is null when the intent carries no scan result or no PDF.
    val scanUri = GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pdf?.uri
    if (scanUri == null) {
        onResult(false)
        return
    }
    // The picker's callback receives only the destination uri, so the scan's uri must be stored
    // here for saveScannedPdf to read back.
    pendingUri.setPendingUri(scanUri)
    // The suggested name is built from the current milliseconds, giving names like
    // Scan_<millis>.pdf.
    launcher.launch("Scan_${System.currentTimeMillis()}.pdf")
}

fun saveScannedPdf(
    scope: CoroutineScope,
    onResult: (Boolean) -> Unit,
    pendingUri: MutableState<Uri?>,
    context: Context,
    uri: Uri?,
) {
    val scannedUri = pendingUri.getPendingUri()
    // The pending uri is cleared before the checks, so a cancelled picker with a null uri also
    // discards the scan.
    pendingUri.setPendingUri(null)
    if (uri == null || scannedUri == null) {
        onResult(false)
        return
    }
    scope.launch {
        // onResult runs in the scope's own context once the copy finishes off the main thread.
        onResult(withContext(Dispatchers.IO) { copyPdf(context, source = scannedUri, destination = uri) })
    }
}

/**
 * The result is true only if both streams open and the copy completes; a thrown exception or a
 * null stream leads to error() and false.
 */
fun copyPdf(context: Context, source: Uri, destination: Uri) = runCatching {
    context.contentResolver.openInputStream(source)?.use { input ->
        context.contentResolver.openOutputStream(destination)?.use { output -> input.copyTo(output) }
            ?: error("Can't write PDF.")
    } ?: error("Can't read scanned PDF.")
}.isSuccess

/**
 * The exception is dropped; callers only learn that the scan failed.
 */
fun reportFailure(onResult: (Boolean) -> Unit, exception: Exception) { onResult(false) }

fun launchIntentSender(launcher: ActivityResultLauncher<androidx.activity.result.IntentSenderRequest>, sender: IntentSender) {
    launcher.launch(IntentSenderRequest.Builder(sender).build())
}

fun startScan(
    context: Context,
    onResult: (Boolean) -> Unit,
    launcher: ActivityResultLauncher<androidx.activity.result.IntentSenderRequest>,
) {
    // Without an Activity the scan cannot start, so failure is reported at once.
    val activity = context.findActivity()
        ?: run {
            onResult(false)
            return
        }
    // PDF is the only result format requested, which is why handleScanResult reads only the pdf
    // field.
    val options = GmsDocumentScannerOptions.Builder()
        .setGalleryImportAllowed(true)
        .setPageLimit(30)
        .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
        .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
        .build()
    // Fetching the intent is asynchronous; on success the intent is handed to the launcher, and on
    // failure false is reported.
    GmsDocumentScanning.getClient(options)
        .getStartScanIntent(activity)
        .addOnSuccessListener { sender -> launchIntentSender(launcher, sender) }
        .addOnFailureListener { reportFailure(onResult, it) }
}

@Composable
fun rememberDocumentScanLauncher(onResult: (Boolean) -> Unit): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The state is remembered so the uri survives recompositions between the scan and the picker
    // callbacks.
    val pendingScanUri = remember { mutableStateOf<Uri?>(null) }
    // This launcher is created first because the scan launcher's callback launches it.
    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
        { uri -> saveScannedPdf(scope, onResult, pendingScanUri, context, uri) },
    )
    val scanLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
        { result -> handleScanResult(createLauncher, onResult, pendingScanUri, result) },
    )

    // Each call starts a fresh scan; a later scan replaces any uri still pending.
    return { startScan(context, onResult, scanLauncher) }
}

fun MutableState<Uri?>.getPendingUri(): Uri? = value
fun MutableState<Uri?>.setPendingUri(value: Uri?) { this.value = value }
