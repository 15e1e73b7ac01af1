/*
 * Runs the photo privacy tool. A document picker supplies a URI, and filePathOf tries to map it to
 * a writable file. That path enables in-place cleaning through PhotoPrivacyCleaner, while the URI
 * alone is enough for the two save-a-copy actions. The busy, format and quality holders are handed
 * as MutableState objects to removeMetadataSaveJob and blurFacesSave. The list of found tags is
 * scanned again whenever path changes, and again after an in-place clean.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.launch

/**
 * Photo privacy: strips the location and camera details from a photo ([PhotoPrivacyCleaner]),
 * into a "(clean)" copy or in place, or saves a copy with every detail removed or with faces
 * blurred. [initialPath] opens it on a photo from the file browser.
 */
@Composable
fun PhotoPrivacyScreen(onBack: () -> Unit, modifier: Modifier = Modifier, initialPath: String? = null) {
    val context = LocalContext.current
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Remembered without a key, so the cleaner keeps the mediaStoreSync of the first composition.
    val cleaner = remember { PhotoPrivacyCleaner(container.mediaStoreSync) }
    // When the screen is opened from the browser, the URI and the path start from the same file,
    // so all three actions are available at once.
    var picked by remember { mutableStateOf<Uri?>(initialPath?.let { Uri.fromFile(File(it)) }) }
    var path by remember { mutableStateOf(initialPath) }
    var removeLocation by remember { mutableStateOf(true) }
    var removeCamera by remember { mutableStateOf(true) }
    var replace by remember { mutableStateOf(false) }
    // Kept as holders rather than delegated vars because the save jobs receive the holders
    // themselves, not their current values.
    val busy = remember { mutableStateOf(false) }
    val format = remember { mutableStateOf(ImageFormat.JPG) }
    val quality = remember { mutableIntStateOf(92) }
    // Keyed on path, so picking another photo rebuilds this state with a fresh scan. A null path
    // leaves it null, and then no tag line is shown.
    var found by remember(path) { mutableStateOf(path?.let { cleaner.privateTags(File(it)) }) }
    // showSnackbar suspends until the message is dismissed, so it runs in its own coroutine.
    val show: (String) -> Unit = { message -> scope.launch { snackbarHostState.showSnackbar(message) } }

    // A cancelled picker returns null and keeps the current choice. For a URI without a writable
    // file, path becomes null, which disables Clean photo.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            picked = uri
            path = filePathOf(context, uri)
        }
    }
    // Both save launchers ask the user for an output document. Nothing runs if that dialog is
    // cancelled or if no photo is picked when the result arrives.
    val saveStripped = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { output ->
        val source = picked
        if (output != null && source != null) scope.launch { removeMetadataSaveJob(context, source, output, show, busy, format, quality) }
    }
    val saveBlurred = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { output ->
        val source = picked
        if (output != null && source != null) scope.launch { blurFacesSave(context, source, output, show, busy, format, quality) }
    }

    ToolScaffold("Photo privacy", "Remove where a photo was taken and which camera took it, or blur the faces in it.", onBack, snackbarHostState, modifier) {
        // The label uses the file name first, then the provider's display name, then the prompt.
        PickFileButton(path?.let { File(it).name } ?: picked?.let { displayName(context, it) } ?: "Pick photo", Icons.Default.Image) {
            pick.launch(arrayOf("image/*"))
        }
        // A URI with no file path can still be saved as a stripped or blurred copy, but it cannot
        // be cleaned in place.
        if (picked != null && path == null) {
            Text(
                "This photo can't be cleaned in place. Save a copy without any details instead.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // An empty list gives the none-found line. A photo with only latitude and make set shows
        // "Found: GPSLatitude, Make", location tags first.
        found?.let { tags ->
            Text(
                if (tags.isEmpty()) "No location or camera details found." else "Found: ${tags.joinToString(", ")}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        PrivacySwitchRow("Remove location", removeLocation) { removeLocation = it }
        PrivacySwitchRow("Remove camera details", removeCamera) { removeCamera = it }
        PrivacySwitchRow("Replace the original", replace) { replace = it }
        // Needs a file path and at least one of the two removals; with both switches off,
        // cleanPhoto would have nothing to clear.
        mediaOperationButton("Clean photo", path != null && (removeLocation || removeCamera), busy.value) {
            // path is read again at click time; if it has been cleared since composition, the
            // early return drops the click.
            val target = path ?: return@mediaOperationButton
            scope.launch {
                busy.value = true
                val mode = if (replace) PhotoPrivacyCleaner.CleanMode.REPLACE else PhotoPrivacyCleaner.CleanMode.COPY
                val result = cleaner.clean(target, mode, removeLocation, removeCamera)
                busy.value = false
                // Only REPLACE changes the file that path points at, so only then is the scan
                // redone. A copy leaves the original's tags as they were shown.
                if (mode == PhotoPrivacyCleaner.CleanMode.REPLACE) found = cleaner.privateTags(File(target))
                // On success the result holds the cleaned file's path, and only its name is shown.
                // A failure without a message reads "Failed".
                show(result.fold({ "Saved ${File(it).name}" }, { it.message ?: "Failed" }))
            }
        }
        mediaOperationButton("Save a copy without any details", picked != null, busy.value) {
            // The return inside the argument stops the launch when no photo is picked; otherwise
            // the suggested name is the picked name's base plus a suffix.
            saveStripped.launch(baseName(displayName(context, picked ?: return@mediaOperationButton)) + "_clean.jpg")
        }
        mediaOperationButton("Blur faces and save", picked != null, busy.value) {
            saveBlurred.launch(baseName(displayName(context, picked ?: return@mediaOperationButton)) + "_blurred.jpg")
        }
    }
}

@Composable
private fun PrivacySwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the remaining width, which pushes the switch to the row's end.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** The file behind [uri] when it has one: a file URI, or a document of the shared storage. */
internal fun filePathOf(context: Context, uri: Uri): String? = runCatching {
    when {
        // A file URI, such as the one built from initialPath, already carries the path.
        uri.scheme == "file" -> uri.path
        // Only the external storage documents provider is mapped; any other authority gives null.
        uri.authority == "com.android.externalstorage.documents" -> {
            // "primary:DCIM/a.jpg" lies under the shared storage; "VOL:a.jpg" on volume VOL.
            val id = DocumentsContract.getDocumentId(uri)
            val volume = id.substringBefore(':')
            // "primary" is matched ignoring case and maps to the shared storage directory. Any
            // other volume id is looked up under /storage.
            val root = if (volume.equals("primary", true)) Environment.getExternalStorageDirectory() else File("/storage/$volume")
            // A path comes back only for an existing regular file that can be written, since
            // in-place cleaning rewrites it. runCatching turns any thrown error, such as a URI
            // that is not a document, into null.
            File(root, id.substringAfter(':')).takeIf { it.isFile && it.canWrite() }?.path
        }
        else -> null
    }
}.getOrNull()
