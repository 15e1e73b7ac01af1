/*
 * Entry point for saving the edited text that forwards every argument unchanged to save. These
 * include the scope for launching work, the busy, status and change flags, the charset, the wrap
 * setting and the version store.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import java.nio.charset.Charset

internal fun SaveTextAction(
    createVersion: Boolean,
    scope: CoroutineScope,
    hasChanges: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    editMode: MutableState<Boolean>,
    editableText: MutableState<TextFieldValue>,
    charset: MutableState<Charset>,
    wordWrap: MutableState<Boolean>,
    versionStore: FileVersionStore,
    filePath: String,
    context: Context,
    saveStatus: MutableState<String>
) {
    // createVersion is passed through exactly as given, and this function adds no checks before
    // calling save.
    save(
        createVersion = createVersion,
        scope = scope,
        hasChanges = hasChanges,
        busy = busy,
        statusText = statusText,
        editMode = editMode,
        editableText = editableText,
        charset = charset,
        wordWrap = wordWrap,
        versionStore = versionStore,
        filePath = filePath,
        context = context,
        saveStatus = saveStatus
    )
}
