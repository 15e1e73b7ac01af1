package unnamed

import androidx.compose.runtime.MutableState

/**
 * Reference to the editor's commit step; the new editor state is passed on each call.
 */
internal class CommitEditAction(
    internal val textDraft: MutableState<TextDraft?>,
    internal val editState: MutableState<ImageEditorState>
) : (ImageEditorState) -> Unit {
    fun commitEdit(state: ImageEditorState) {
        syncEditorState(textDraft, editState, state)
    }

    /**
     * The caller's state goes last, after textDraft and editState. Keep that argument order.
     */
    override fun invoke(state: ImageEditorState) {
        commitEdit(state)
    }
}
