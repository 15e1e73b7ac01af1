/*
 * Uploads the selected URIs one at a time to a remote folder. Each URI is first turned into a
 * local temporary file, and its byte progress is published through uploadState. The loop stops at
 * the first read or upload failure. At the end it clears the progress, bumps the counter if
 * anything was uploaded, and shows a summary snackbar.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.io.File

suspend fun NetworkUploadCoroutine(
        uris: List<Uri>,
        context: Context,
        server: ServerConnection,
        repository: RemoteFileRepository,
        remotePath: String,
        uploadState: MutableState<UploadProgress?>,
        counterState: MutableIntState,
        scope: CoroutineScope,
        snackbarHostState: SnackbarHostState
) {
    var uploaded = 0
    var failure: String? = null

    for ((index, uri) in uris.withIndex()) {
        // A URI that can't be turned into a local file ends the loop before anything is sent for
        // it. Files uploaded earlier stay counted.
        val materialized = context.materializeUpload(uri, server.networkType())
        if (materialized.isFailure) {
            failure = materialized.exceptionOrNull()?.message ?: "Couldn't read a selected file."
            break
        }
        val file = materialized.getOrThrow()

        try {
            val targetPath = repository.childPath(server, remotePath, file.name)
            uploadState.updateProgress(
                    UploadProgress("Uploading ${file.name} (${index + 1}/${uris.size})", 0L, file.length())
            )
            val result =
                    repository.upload(server, file, targetPath) { sent, total ->
                        uploadState.reportProgress(file, index, uris, sent, total)
                    }
            if (result.isSuccess) {
                uploaded += 1
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                // A failed upload is not counted. Its message stops the loop only after the
                // finally block has removed the local copy.
                failure = resolveErrorMessage(context, error, "Upload failed.")
            }
        } finally {
            // The temporary local copy and its folder are removed whatever the outcome.
            val parent = file.parentFile
            // runCatching keeps a failed delete from replacing the upload's own outcome. The
            // parent folder is removed only if it is already empty.
            runCatching { file.delete() }
            runCatching { parent?.delete() }
        }

        if (failure != null) {
            break
        }
    }

    // Progress is reset to null before the summary is shown, whether the loop finished or broke
    // early.
    uploadState.updateProgress(null)
    if (uploaded > 0) {
        counterState.incrementCounter()
    }

    val message =
            when {
                // For example, if three URIs are chosen and the third fails, the message reads
                // "Uploaded 2; " followed by that error.
                failure != null && uploaded > 0 -> "Uploaded $uploaded; $failure"
                failure != null -> failure
                else -> "Uploaded $uploaded file${if (uploaded == 1) "" else "s"}"
            }
    scope.showSnackbar(
            hostState = snackbarHostState,
            message = message
    )
}

/**
 * Repeats the label from the initial update, so only the byte counts change while a file uploads.
 */
private fun MutableState<UploadProgress?>.reportProgress(
        file: File,
        index: Int,
        selectedFiles: List<Uri>,
        sentBytes: Long,
        totalBytes: Long
) {
    updateProgress(
            UploadProgress(
                    label = "Uploading ${file.name} (${index + 1}/${selectedFiles.size})",
                    sentBytes = sentBytes,
                    totalBytes = totalBytes
            )
    )
}
