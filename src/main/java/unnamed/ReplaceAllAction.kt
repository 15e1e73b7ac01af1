/*
 * Entry point for a replace-all request that forwards the find bar, query, editor text, undo and
 * redo stacks, match counters and replacement string unchanged to replaceEvery.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal fun ReplaceAllAction(
    findBarVisible: MutableState<Boolean>,
    queryText: MutableState<String>,
    editable: MutableState<TextFieldValue>,
    replaceText: MutableState<String>,
    isSearching: MutableState<Boolean>,
    undoStack: ArrayDeque<String>,
    redoStack: ArrayDeque<String>,
    matchIndex: MutableIntState,
    matchCount: MutableIntState,
    replacement: String
) {
    // The stacks are passed as object references, so anything replaceEvery pushes or clears shows
    // up in the caller's undo and redo history.
    replaceEvery(
        findBarVisible = findBarVisible,
        queryText = queryText,
        editable = editable,
        replaceText = replaceText,
        isSearching = isSearching,
        undoStack = undoStack,
        redoStack = redoStack,
        matchIndex = matchIndex,
        matchCount = matchCount,
        replacement = replacement
    )
}
