/*
 * Builds the card for one slide in the list, together with its text-edit, move-up, move-down,
 * insert and select handlers. Each edit goes onto the shared undo stack, clears the redo stack,
 * marks the document dirty and bumps the revision, either directly or through recordEdit and
 * applyEdit. The move, insert and select handlers check the editable state first and, when editing
 * is off, only raise the read-only notice. Text edits skip that check.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class SlideItemsIndexedContent(
    private val slides: List<Slide>,
    private val currentIndex: Int,
    private val presentation: Presentation,
    private val editable: State<Boolean>,
    private val undoStack: MutableList<EditOp>,
    private val redoStack: MutableList<EditOp>,
    private val dirty: MutableState<Boolean>,
    private val revision: MutableIntState,
    private val readOnlyNotice: MutableState<Boolean>,
    private val presentationState: MutableState<Presentation?>,
    private val slideIndex: MutableState<Int>
) {
    @Composable
    fun renderSlideItem(itemScope: LazyItemScope, index: Int) {
        val slide = slides[index]
        // canUp depends on the position alone.
        val canUp = index > 0
        // canDown compares against the presentation's current last index; with 4 slides, only
        // index 3 cannot move down.
        val canDown = index < presentation.slides().lastIndex
        // Keyed on the slide only, since itemIndex and text arrive with each call.
        val onEdit = remember(slide) {
            { itemIndex: Int, text: String ->
                val item = slide.items()[itemIndex]
                val lastOp = undoStack.lastOrNull()

                // Consecutive edits of the same item are merged into one undo step
                if (lastOp is EditOp.TextEdit && lastOp.slide === slide && lastOp.index == itemIndex) {
                    // Only the op's text is overwritten, so its other fields keep the values
                    // recorded by the first edit in the run.
                    lastOp.text = text
                    item.text = text
                    redoStack.clear()
                    setDirty(dirty, true)
                    // The revision is bumped even for a merged edit, so each change still counts
                    // as one revision.
                    setRevision(revision, getRevision(revision) + 1)
                } else {
                    // The old text is captured before item.text is overwritten, so the op holds
                    // both values.
                    val op = EditOp.TextEdit(slide, itemIndex, item.text, text)
                    item.text = text
                    recordEdit(
                        undoStack, redoStack, dirty, revision,
                        op
                    )
                }
            }
        }
        val onMoveUp = remember(editable, index) {
            {
                if (!isEditable(editable)) {
                    setReadOnlyNotice(readOnlyNotice, true)
                } else {
                    // For the card at index 2 this is Move(2, 1); the lambda itself does not check
                    // canUp.
                    val op = EditOp.Move(index, index - 1)
                    applyEdit(presentationState, dirty, revision, op, true)
                    undoStack.add(op)
                    redoStack.clear()
                }
            }
        }
        val onMoveDown = remember(editable, index) {
            {
                if (!isEditable(editable)) {
                    setReadOnlyNotice(readOnlyNotice, true)
                } else {
                    // For the card at index 2 this is Move(2, 3); canDown is not checked here
                    // either.
                    val op = EditOp.Move(index, index + 1)
                    applyEdit(presentationState, dirty, revision, op, true)
                    undoStack.add(op)
                    redoStack.clear()
                }
            }
        }
        val onInsert = remember(presentation, index, editable) {
            {
                if (!isEditable(editable)) {
                    setReadOnlyNotice(readOnlyNotice, true)
                } else {
                    // The new slide comes from presentation.slideAt(index) and is inserted right
                    // after this card: at 3 for the card at index 2. This handler calls recordEdit
                    // without applyEdit, unlike the move handlers.
                    val newSlide = presentation.slideAt(index)
                    recordEdit(
                        undoStack, redoStack, dirty, revision,
                        EditOp.Insert(index + 1, newSlide)
                    )
                }
            }
        }
        val onClick = remember(editable, index) {
            {
                if (isEditable(editable)) {
                    // A slide is selected only while editing is allowed; otherwise the notice is
                    // shown instead.
                    setSlideIndex(slideIndex, index)
                } else {
                    setReadOnlyNotice(readOnlyNotice, true)
                }
            }
        }
        // The first argument is index + 1, a one-based position, so the card at index 0 gets 1.
        SlideCardRecompose(
            index + 1, slide, currentIndex, canUp, canDown, onEdit,
            onMoveUp, onMoveDown, onInsert, onClick
        )
    }
}
