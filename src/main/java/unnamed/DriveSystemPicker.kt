/*
 * Lets the user pick documents through the system document picker: a single pick becomes a file
 * entry, while several picks are copied into a Downloads subfolder with live progress.
 * rememberDriveSystemBrowser registers the picker and returns an actions object holding the launch
 * lambda and a shared progress state, which DriveSaveProgressLine renders. Picker results are
 * handled on the app-wide scope, so the work can outlive the composable; an atomic flag cleared on
 * dispose tells that work whether UI callbacks can still be delivered. Separate helpers check
 * whether one fixed package is installed and enabled, and open its store page.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.elmedor.fylofilemanager.R
import unnamed.FileEntry
import unnamed.DriveActions
import unnamed.DriveThumbnail
import unnamed.FolderSelection
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun rememberDriveSystemBrowser(
    onFileSelected: (FileEntry) -> Unit,
    onError: (String) -> Unit,
    onSaved: (String, String) -> Unit,
): DriveActions {
    // Application context, because the coroutines below run on the app scope and can outlive the
    // current screen.
    val context = LocalContext.current.applicationContext
    val container = LocalAppContainer.current
    val progress = remember { mutableStateOf<DriveThumbnail?>(null) }
    // Read from the save coroutine after it finishes; DisposableEffect sets it false when this
    // composable leaves the composition.
    val isActiveState = remember { AtomicBoolean(true) }
    DisposableEffect(Unit) {
        isActiveState.set(true)
        onDispose { isActiveState.set(false) }
    }
    // rememberUpdatedState lets a coroutine started earlier call whichever lambdas the latest
    // recomposition passed in.
    val currentOnFileSelected by rememberUpdatedState(onFileSelected)
    val currentOnError by rememberUpdatedState(onError)
    val currentOnSaved by rememberUpdatedState(onSaved)
    // Strings are resolved here because stringResource only works during composition, not inside
    // the coroutines.
    val fallbackError = stringResource(R.string.drive_open_failed)
    val fallbackSavedMessage = stringResource(R.string.drive_save_failed)
    val fullSavedMessage = stringResource(R.string.drive_saved_all)
    val partialSavedMessage = stringResource(R.string.drive_saved_partial)
    val saveFailedMessage = stringResource(R.string.drive_picker_unavailable)
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            when {
                uris.isEmpty() -> Unit
                // Metadata is read on the IO dispatcher, then exactly one of the two callbacks is
                // called.
                uris.size == 1 -> container.appScope.launch {
                    val entry = withContext(Dispatchers.IO) { getFileMetadata(context, uris.first()) }
                    if (entry == null) currentOnError(fallbackError)
                    else currentOnFileSelected(entry)
                }
                else -> container.appScope.launch {
                    // Setting 0 of n first makes the progress line appear before the first copy
                    // finishes.
                    progress.value = DriveThumbnail(0, uris.size)
                    val result =
                        runCatching {
                            // runCatching turns any exception thrown while saving, cancellation
                            // included, into a null result, which selects the failure message.
                            saveToDownloads(context, uris) { done -> progress.value = DriveThumbnail(done, uris.size) }
                        }.getOrNull()
                    progress.value = null
                    val message =
                        when {
                            // With 3 picks, 3 saved gives the full message with 3, 2 saved gives
                            // the partial message with 2 and 3, and 0 saved or a thrown error
                            // gives the failure message.
                            result == null || result.saved == 0 -> fallbackSavedMessage
                            result.saved < uris.size ->
                                String.format(partialSavedMessage, result.saved, uris.size)
                            else ->
                                String.format(fullSavedMessage, result.saved)
                        }
                    // The composable may be gone by now; fall back to a toast.
                    if (!isActiveState.get()) Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    else if (result != null && result.saved > 0) currentOnSaved(result.folder, message)
                    else currentOnError(message)
                }
            }
        }
    // Keyed on the launcher, so recompositions return the same actions object, which shares the
    // progress state with the result handler.
    return remember(launcher) {
        val openPicker = {
            try {
                launcher.launch(arrayOf("*/*"))
            } catch (_: ActivityNotFoundException) {
                // Thrown when no activity on the device handles the open-document request.
                currentOnError(saveFailedMessage)
            }
        }
        DriveActions(openPicker, progress)
    }
}

@Composable
internal fun DriveSaveProgressLine(progress: DriveThumbnail, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        // Shows the 1-based number of the file being copied, capped at total. With total 3:
        // current 0 gives 1 of 3, and current 3 gives min(3, 2) + 1 = 3 of 3.
        Text(
            text =
                stringResource(
                    R.string.drive_save_progress,
                    progress.current.coerceAtMost(progress.total - 1) + 1,
                    progress.total,
                ),
            style = MaterialTheme.typography.bodySmall,
        )
        // The total check avoids dividing by zero.
        LinearProgressIndicator(
            progress = { if (progress.total > 0) progress.current.toFloat() / progress.total else 0f },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * True only when the package is found and enabled; a missing package throws, runCatching turns
 * that into null, and the result is false. API 33 and later use the flags overload, and older
 * versions use the deprecated int overload.
 */
internal fun isDriveAppEnabled(context: Context): Boolean =
    runCatching {
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getApplicationInfo(
                "com.google.android.apps.docs",
                PackageManager.ApplicationInfoFlags.of(0),
            )
        } else context.packageManager.getApplicationInfo("com.google.android.apps.docs", 0)
    }.getOrNull()?.enabled == true

/**
 * NEW_TASK is added because the given context may not be an activity.
 */
internal fun openDriveInPlayStore(context: Context) {
    val market =
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.google.android.apps.docs"),
        )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(market)
    } catch (_: ActivityNotFoundException) {
        runCatching {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.docs"),
                )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

// Builds an entry from the provider's display name and size; null if the name is missing or blank.
private fun getFileMetadata(context: Context, uri: Uri): FileEntry? =
    runCatching {
        var name: String? = null
        // Stays -1 when the provider reports no size.
        var size = -1L
        // Column indices 0 and 1 follow the order of the projection array.
        context.contentResolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) name = cursor.getString(0)
                if (!cursor.isNull(1)) size = cursor.getLong(1)
            }
        }
        // A missing or blank name yields null, which the caller reports as an open failure; names
        // starting with a dot are flagged as hidden.
        name?.takeUnless { it.isBlank() }?.let { fileName ->
            val type = context.contentResolver.getType(uri)
            FileEntry(
                uri.toString(),
                fileName,
                uri.toString(),
                null,
                false,
                size,
                0L,
                type ?: MimeTypes.mimeTypeOf(fileName),
                MimeTypes.categoryOf(fileName, false),
                fileName.startsWith('.'),
                source = EntryKind.SAF,
            )
        }
    }.getOrNull()

// Copies every document into Downloads/Fylo and reports progress on the main thread after each one.
private suspend fun saveToDownloads(
    context: Context,
    uris: List<Uri>,
    onProgress: (Int) -> Unit,
): FolderSelection =
    withContext(Dispatchers.IO) {
        // Files go into a fixed subfolder of the public Downloads directory.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val folder = File(downloads, "Fylo")
        folder.mkdirs()
        val saved = ArrayList<String>()
        uris.forEachIndexed { index, uri ->
            ensureActive()
            val displayName =
                runCatching {
                    context.contentResolver.query(uri, arrayOf("_display_name"), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
                    }
                }.getOrNull()
            // Without a usable name, the second picked file becomes "Drive file 2".
            val name = displayName?.takeUnless { it.isBlank() } ?: "Drive file ${index + 1}"
            // Characters reserved in file names become underscores, so "a/b:c.pdf" is saved as
            // "a_b_c.pdf".
            val target = uniqueDriveFile(folder, Regex("[\\\\/:*?\"<>|]").replace(name, "_"))
            val copied =
                runCatching {
                    val input =
                        context.contentResolver.openInputStream(uri)
                            ?: throw IllegalStateException("The provider refused this file.")
                    input.use { stream ->
                        FileOutputStream(target).use { output -> stream.copyTo(output, 262144) }
                    }
                }
            // A failed copy removes the partly written target, so only complete files are counted
            // and kept.
            if (copied.isSuccess) saved.add(target.absolutePath) else target.delete()
            // Progress counts attempted files, not saved ones, and the callback runs on the main
            // thread because it writes Compose state.
            withContext(Dispatchers.Main) { onProgress(index + 1) }
        }
        if (saved.isNotEmpty()) {
            // Scanning makes the new files visible to other apps through the media store; scan
            // errors are ignored.
            runCatching { MediaScannerConnection.scanFile(context, saved.toTypedArray(), null, null) }
        }
        FolderSelection(saved.size, folder.absolutePath)
    }

// Returns a file named [name] in [folder], adding " (n)" before the extension when the name is taken.
private fun uniqueDriveFile(folder: File, name: String): File {
    val file = File(folder, name)
    if (!file.exists()) return file
    // A dot at index 0 is not treated as an extension separator, so ".env" becomes ".env (1)"
    // while "report.pdf" becomes "report (1).pdf", then "report (2).pdf".
    val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
    val base = name.substring(0, dot)
    val extension = name.substring(dot)
    var index = 1
    while (true) {
        val candidate = File(folder, "$base ($index)$extension")
        if (!candidate.exists()) return candidate
        index++
    }
}
