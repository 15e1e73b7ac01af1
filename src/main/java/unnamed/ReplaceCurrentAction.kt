/*
 * Entry point for replacing the current match that forwards the match start offsets, the shared
 * search and editor state, the undo and redo stacks, the status message and the replacement
 * unchanged to replaceCurrent.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal fun ReplaceCurrentAction(
    matchStarts: List<Int>,
    isSearching: MutableState<Boolean>,
    matchIndex: MutableIntState,
    queryText: MutableState<String>,
    editable: MutableState<TextFieldValue>,
    undoStack: ArrayDeque<String>,
    redoStack: ArrayDeque<String>,
    matchCount: MutableIntState,
    findBarVisible: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    replacement: String
) {
    // matchStarts arrives as a read-only list, while the MutableState and MutableIntState
    // arguments let replaceCurrent update the UI state that the caller observes.
    replaceCurrent(
        matchStarts = matchStarts,
        isSearching = isSearching,
        matchIndex = matchIndex,
        queryText = queryText,
        editable = editable,
        undoStack = undoStack,
        redoStack = redoStack,
        matchCount = matchCount,
        findBarVisible = findBarVisible,
        statusMessage = statusMessage,
        replacement = replacement
    )
}
