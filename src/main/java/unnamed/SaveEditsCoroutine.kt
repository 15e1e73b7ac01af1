/*
 * Saves edits received as JSON, either in place or into a new copy, and then updates the screen
 * state. The file work runs on the IO dispatcher inside runCatching, so any exception there
 * becomes a failure that shows the error message. A false result means there was nothing to save:
 * editing states are still reset and onSaved still runs, but no revision bump or snackbar follows.
 */
package unnamed

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONTokener

class SaveEditsCoroutine(
    private val editsJson: String?,
    private val backup: Boolean,
    private val file: File,
    private val container: AppContainer,
    private val documentPath: String,
    private val savingState: MutableState<Boolean>,
    private val onSaved: () -> Unit,
    private val snackbarHost: SnackbarHostState,
    private val defaultMessage: String,
    private val editing: MutableState<Boolean>,
    private val dirty: MutableState<Boolean>,
    private val revision: MutableIntState,
    private val context: Context,
    private val errorMessage: String,
) : suspend (CoroutineScope) -> Unit {
    suspend fun run() {
        // Set inside the IO block only on the copy path, and read afterwards to choose the success
        // message.
        var savedCopyName: String? = null
        val outcome = withContext(Dispatchers.IO) {
            runCatching {
                // The edits arrive as a JSON-encoded string value.
                val array = JSONTokener(editsJson ?: "null").nextValue() as? String ?: return@runCatching false
                val edits = DocxEditor.parseEdits(array)
                if (edits.isEmpty()) return@runCatching false
                if (backup) {
                    // If saving into the copy fails, the copy is deleted before the error is
                    // rethrown, so a failed backup leaves no partial file behind.
                    val destination = ZipArchiveRewriter.uniqueCopyFile(file)
                    file.copyTo(destination)
                    DocxEditor.save(destination, edits) {}
                        .onFailure { destination.delete() }
                        .getOrThrow()
                    container.trashManager.scanFile(destination.absolutePath)
                    savedCopyName = destination.name
                } else {
                    // An in-place save passes a callback that snapshots the document path through
                    // the parser; the copy path passes an empty callback instead.
                    DocxEditor.save(file, edits) { container.documentParser.snapshot(documentPath) }
                        .getOrThrow()
                    container.trashManager.scanFile(documentPath)
                }
                true
            }
        }
        // Cleared after both success and failure, before any snackbar suspends waiting for
        // dismissal.
        savingState.value = false
        outcome.onSuccess { saved ->
            resetEditStates(editing, dirty)
            onSaved()
            if (saved) {
                // Incremented only when edits were actually written, not when the edit list was
                // empty or unreadable.
                revision.intValue += 1
                val savedName = savedCopyName
                // A save to a copy shows the saved-as text filled with the copy's file name; an
                // in-place save leaves the name null and shows the default message.
                val saveMessage = if (savedName != null) {
                    context.getString(ResourceIds.savedAsMessage, savedName)
                } else {
                    defaultMessage
                }
                snackbarHost.showSnackbar(saveMessage)
            }
        }.onFailure { snackbarHost.showSnackbar(errorMessage) }
    }

    override suspend fun invoke(scope: CoroutineScope) = run()
}
