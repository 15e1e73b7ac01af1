/*
 * Click callback for one listed item, held as a no-argument function object that captures
 * everything a download needs.
 */
package unnamed


import android.content.Context
import java.io.File

class ItemClickHandler(
    private val clicked: NetworkItem,
    private val onOpenFolder: (String) -> Unit,
    private val connection: RemoteConnection,
    private val scope: um4,
    private val context: Context,
    private val repository: RemoteFileRepository,
    private val operation: afc<OperationOverlayState?>,
    private val onFileDownloaded: (File) -> Unit,
    private val snackbarHost: z6i
) : () -> Unit {
    override fun invoke() {
        // A folder passes its path to onOpenFolder. Any other item goes to startDownload, together
        // with the captured connection, scope, repository, overlay state and callbacks.
        if (this.clicked.isFolder) {
            this.onOpenFolder(this.clicked.path)
        } else {
            startDownload(
                this.connection,
                this.scope,
                this.context,
                this.repository,
                this.operation,
                this.onFileDownloaded,
                this.snackbarHost,
                this.clicked
            )
        }
    }
}
