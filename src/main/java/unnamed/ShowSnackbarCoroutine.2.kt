package unnamed

import android.content.Context
import androidx.compose.material3.SnackbarHostState

suspend fun showSnackbarCoroutine(driveUploader: SnackbarHostState, context: Context) {
    // Suspends until the snackbar is dismissed or replaced.
    driveUploader.showSnackbar(context.getString(ResourceIds.sheetSnackbarMessage))
}
