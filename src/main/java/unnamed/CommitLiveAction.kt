package unnamed

import androidx.compose.runtime.MutableState

/**
 * Reference to the editor's commitLive step with its two states bound.
 */
internal class CommitLiveAction(
    internal val editState: MutableState<ImageEditorState>,
    internal val textDraft: MutableState<TextDraft?>
) : () -> Unit {
    fun runCommitLive() {
        updateTextState(editState, textDraft)
    }

    /**
     * Each call passes the same two holders, reading their current values.
     */
    override fun invoke() {
        runCommitLive()
    }
}
