/*
 * Lets the user pick an image through the system document picker, scans it on-device with
 * BarcodeScanner and lists every code found as a card with Copy and, for links, Open actions. The
 * picker result flows into onImagePicked, which sets previewUri and starts a coroutine that calls
 * scanImage and writes results or errorMessage. The busy, results, errorMessage, previewUri and
 * scanCompleted state is shared by the picker callback and the LazyColumn, which shows or hides
 * items from those values on each recomposition. copyToClipboard and contentTypeLabel are helpers
 * for each result card.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.net.toUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Header card for the scanner screen: a polygon-shaped icon badge beside a title and a
 * one-paragraph explanation, with the text column taking the remaining row width.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun QrHero() {
    // Wrapped in remember so the polygon shape is built once and reused across recompositions
    // instead of being rebuilt each time.
    val iconShape = remember { PolygonShape(MaterialShapes.Cookie9Sided) }

    Surface(
        Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(
            Modifier.padding(Spacing.default()),
            horizontalArrangement = Arrangement.spacedBy(Spacing.section),
        ) {
            Surface(
                shape = iconShape,
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) {
                Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
            }
            Column(Modifier.weight(1f)) {
                Text("Scan from an image", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Pick a screenshot or photo and Fylo reads any QR code or barcode in it, on-device. No camera permission needed.",
                    textAlign = TextAlign.Start,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Screen composable; onBack is wired only to the top bar's back arrow, and all scan state lives in
 * remembered variables, so it is kept across recompositions but not past this composable leaving
 * composition.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun QrScannerScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One scanner per composition, created with the context captured on first composition.
    val scanner = remember { BarcodeScanner(context) }

    var busy by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<ScannedCode>>(emptyList()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var previewUri by remember { mutableStateOf<Uri?>(null) }
    // Separates "never scanned" from "scanned and found nothing"; once set by the first pick it
    // stays true, which lets the empty-result message appear.
    var scanCompleted by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // A null uri means the picker was dismissed; returning early leaves the previous preview,
    // results and error on screen unchanged.
    fun onImagePicked(uri: Uri?) {
        if (uri == null) return
        // Set before the coroutine starts, so the new image preview appears immediately, while the
        // scan is still running.
        previewUri = uri
        scope.launch {
            // results is not cleared here, so cards from the previous image stay visible under the
            // progress bar until the new scan finishes; errorMessage is cleared so an old error
            // doesn't sit beside them.
            busy = true
            errorMessage = null
            scanCompleted = true
            // scanImage returns a Result; success replaces the whole list, failure empties it and
            // stores a message, so exactly one of the two branches updates the cards.
            scanner.scanImage(uri)
                .onSuccess { found -> results = found }
                .onFailure { err ->
                    results = emptyList()
                    // Fallback text for exceptions that carry no message.
                    errorMessage = err.message ?: "That image couldn't be read."
                }
            // Runs after either branch, re-enabling the Choose image button and removing the
            // progress bar.
            busy = false
        }
    }

    // OpenDocument takes an array of MIME types and hands back a Uri, or null when the user
    // cancels.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onImagePicked(uri)
    }

    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("QR scanner") },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Spacing.default(),
                top = padding.calculateTopPadding() + Spacing.item,
                end = Spacing.default(),
                bottom = padding.calculateBottomPadding() + Spacing.bottom(),
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.section),
        ) {
            // Stable string keys keep each item's identity as the conditional preview, busy, error
            // and empty items appear and disappear.
            item(key = "hero") { QrHero() }

            item(key = "pick") {
                // Disabled while busy, so a second pick can't start another scan that would race
                // the first one writing results.
                val enabled = !busy
                Button(
                    onClick = { launcher.launch(arrayOf("image/*")) },
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                ) { Text("Choose image") }
            }

            previewUri?.let { imageUri ->
                item(key = "preview") {
                    ImageToolPreview(model = imageUri)
                }
            }

            if (busy) {
                item(key = "busy") { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            }

            errorMessage?.let { message ->
                item(key = "error") {
                    Surface(
                        Modifier.fillMaxWidth(),
                        shape = AppShapes.card,
                        color = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ) {
                        Text(
                            message,
                            Modifier.padding(Spacing.default()),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            if (results.isNotEmpty()) {
                // Keys pair the index with rawValue so two identical codes in one image stay
                // unique, e.g. two codes holding "abc" get keys "0:abc" and "1:abc".
                itemsIndexed(results, key = { index, item -> "$index:${item.rawValue}" }) { idx, code ->
                    Surface(
                        Modifier.fillMaxWidth(),
                        shape = groupedItemShape(idx, results.size),
                        color = MaterialTheme.colorScheme.surfaceContainerLow,
                    ) {
                        Column(
                            Modifier.padding(Spacing.default()),
                            verticalArrangement = Arrangement.spacedBy(Spacing.item),
                        ) {
                            Text(
                                "${code.format} · ${contentTypeLabel(code.kind)}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Text(
                                code.displayValue,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 4,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(Spacing.item),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                FilledTonalButton(
                                    onClick = { copyToClipboard(context, scope, snackbarHostState, code) },
                                    shapes = ButtonDefaults.shapes(),
                                ) { Text("Copy") }
                                // The Open action exists only for URL codes; other kinds get Copy
                                // alone.
                                if (code.kind == BarcodeKind.URL) {
                                    FilledTonalButton(
                                        onClick = {
                                            val intent = Intent(Intent.ACTION_VIEW, code.rawValue.toUri())
                                            val opened = runCatching { context.startActivity(intent) }.isSuccess
                                            if (!opened) {
                                                // showSnackbar suspends, so it has to be launched in
                                                // the screen's coroutine scope rather than called
                                                // from the click handler.
                                                scope.launch { snackbarHostState.showSnackbar("Nothing on this device can open that") }
                                            }
                                        },
                                        shapes = ButtonDefaults.shapes(),
                                    ) { Text("Open") }
                                }
                            }
                            // The card displays code.displayValue, but Copy puts code.value on the
                            // clipboard. This note is shown only for Wi-Fi codes.
                            if (code.kind == BarcodeKind.WIFI) {
                                Text(
                                    "The password is in the copied value; it isn't shown here.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            } else if (scanCompleted && !busy && errorMessage == null) {
                item(key = "none") {
                    Column(
                        Modifier.fillMaxWidth().padding(Spacing.default()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("No code found in that image.", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "Try a sharper screenshot, a higher-resolution spot on the code, or a different photo.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Puts the code's rawValue on the system clipboard as plain text and then confirms with a "Copied"
 * snackbar launched in the given scope.
 */
private fun copyToClipboard(
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    code: ScannedCode,
) {
    // getSystemService can return null, so the safe call below skips setting the clip when no
    // clipboard service is available.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    // The clip holds rawValue, not displayValue, so the copied text can differ from what the card
    // shows, as with Wi-Fi codes.
    clipboard?.setPrimaryClip(ClipData.newPlainText("Scanned code", code.rawValue))
    scope.launch { snackbarHostState.showSnackbar("Copied") }
}

/** A user-facing label for what a scanned code holds. */
private fun contentTypeLabel(kind: BarcodeKind): String = when (kind) {
    BarcodeKind.URL -> "Link"
    BarcodeKind.TEXT -> "Text"
    BarcodeKind.WIFI -> "Wi-Fi"
    BarcodeKind.CONTACT -> "Contact"
    BarcodeKind.PHONE -> "Phone"
    BarcodeKind.EMAIL -> "Email"
    BarcodeKind.SMS -> "SMS"
    BarcodeKind.GEO -> "Location"
    BarcodeKind.CALENDAR -> "Event"
    BarcodeKind.PRODUCT -> "Product"
    // OTHER is the catch-all kind and gets the generic "Data" label.
    BarcodeKind.OTHER -> "Data"
}
