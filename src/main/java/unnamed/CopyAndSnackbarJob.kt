/*
 * Builds the device report, copies it to the clipboard under the given label, then suspends while
 * the confirmation snackbar shows.
 */
package unnamed

import android.content.Context
import androidx.compose.material3.SnackbarHostState

internal class CopyAndSnackbarJob(private val context: Context, private val label: String, private val repository: DeviceInfoRepository, private val snackbarHostState: SnackbarHostState, private val message: String) {
    suspend fun run() {
        val text = repository.buildReport()
        copyTextToClipboard(context, label, text)
        snackbarHostState.showSnackbar(message)
    }
}
