package unnamed

import androidx.compose.runtime.MutableState

/** The upload in progress on a remote server: its label ("Uploading a.txt (2/3)") and bytes sent of total. */
data class UploadProgress(val label: String, val sentBytes: Long, val totalBytes: Long)

fun MutableState<UploadProgress?>.updateProgress(progress: UploadProgress?) {
    value = progress
}
