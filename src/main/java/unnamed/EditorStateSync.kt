package unnamed

import androidx.compose.runtime.MutableState

/** Commits [state] as the editor's state; an open text draft ends with the commit. */
fun syncEditorState(textDraft: MutableState<TextDraft?>, editState: MutableState<ImageEditorState>, state: ImageEditorState) {
    textDraft.value = null
    editState.value = state
}

/** Commits the state a live gesture (a crop drag) has been setting. */
fun updateTextState(editState: MutableState<ImageEditorState>, textDraft: MutableState<TextDraft?>) {
    syncEditorState(textDraft, editState, editState.value)
}
