/*
 * Loads a saved version of a file and, if loading succeeds, replaces the editor content and resets
 * editing state to match it. The read runs on the IO dispatcher through RestoreVersionLoadJob, and
 * every state write happens afterwards on the caller's dispatcher.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.charset.Charset

class RestoreVersionHandler(
    private val undoStack: ArrayDeque<String>,
    private val redoStack: ArrayDeque<String>,
    private val context: Context,
    private val path: String,
    private val queryText: MutableState<String>,
    private val charset: MutableState<Charset>,
    private val wordWrap: MutableState<Boolean>,
    private val editable: MutableState<TextFieldValue>,
    private val revisionCounter: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val findBarVisible: MutableState<Boolean>,
    private val statusMessage: MutableState<String>
) {

    suspend operator fun invoke() {
        // The saved version is read on the IO dispatcher.
        val restored = withContext(Dispatchers.IO) {
            RestoreVersionLoadJob(context, path).invoke()
        }

        // A null result, which includes any read failure, leaves all state untouched and shows no
        // message.
        restored?.let {
            queryText.value = it.text
            charset.value = it.charset
            wordWrap.value = it.wordWrap
            editable.value = TextFieldValue(it.text)
            // Both stacks are cleared so that undo and redo cannot step back into the text that
            // was just replaced.
            undoStack.clear()
            redoStack.clear()
            revisionCounter.intValue += 1
            busy.value = false
            findBarVisible.value = false
            statusMessage.value = "Restored a saved local version."
        }
    }
}
