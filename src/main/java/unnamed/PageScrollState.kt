/*
 * Moves a text cursor by whole visible pages. computePageOffset takes the cursor's bounding box,
 * moves down by the visible height of the inner text field times pagesAmount, and maps the text
 * offset found at that point back to the original text. nextPage and previousPage apply this with
 * +1 and -1, do nothing when there is no layout proxy or the text is empty, and return this so
 * calls can be chained. copyValue captures the edited text and the selection into a copy of the
 * current value.
 */
package unnamed

import androidx.compose.foundation.text.selection.BaseTextPreparedSelection
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.OffsetMapping

class PageScrollState(
    val currentValue: EditableTextValue,
    offsetMapping: OffsetMapping,
    val layoutResultProxy: LayoutResultProxy?,
    state: TextState
) : BaseTextPreparedSelection<PageScrollState>(
    annotatedString = currentValue.annotatedString,
    selection = currentValue.selection,
    textLayoutResult = layoutResultProxy?.textLayoutResult(),
    offsetMapping = offsetMapping,
    textState = state
) {
    /**
     * With a collapsed selection, the block's result becomes a one-element list, or null if the
     * block returns null. Otherwise the block is skipped and two fixed writers are returned, the
     * second a range at the selection end.
     */
    fun mapOrDefault(block: PageScrollState.() -> BufferWriter?): List<BufferWriter>? = if (selection().collapsed) {
        block()?.let { listOf(it) }
    } else {
        listOf(
            TextBufferWriter("", 0),
            RangeBufferWriter(
                start = selection().end,
                end = selection().end
            )
        )
    }

    fun copyValue(): EditableTextValue = currentValue.copy(
        annotatedString = annotatedString(),
        selection = selection()
    )

    fun computePageOffset(
        layoutProxy: LayoutResultProxy,
        pagesAmount: Int
    ): Int {
        val coordinates = layoutProxy.innerTextFieldCoordinates()
        // Bounds fall back to Rect.Zero when either set of coordinates is missing, which makes the
        // page height 0 so the cursor stays on its own line.
        val bounds = if (coordinates != null) {
            layoutProxy.decorationBoxCoordinates()?.localBoundingBoxOf(coordinates) ?: Rect.Zero
        } else {
            Rect.Zero
        }
        // Starts from currentValue's selection start, not from selection().
        val cursorOffset = offsetMapping().originalToTransformed(currentValue.selection.start)
        val cursorRect = layoutProxy.textLayoutResult().getBoundingBox(cursorOffset)
        // The low 32 bits of the packed bounds size hold its height
        val boundsHeight = Float.fromBits((bounds.size.packedValue and 0xffffffffL).toInt())
        // For example, with a cursor top of 100, a bounds height of 400 and pagesAmount -1, the
        // lookup happens at y = -300 at the cursor's left edge.
        return offsetMapping().transformedToOriginal(
            layoutProxy.textLayoutResult().getOffsetForPosition(
                Offset(
                    x = cursorRect.left,
                    y = cursorRect.top + boundsHeight * pagesAmount
                )
            )
        )
    }

    fun nextPage(): PageScrollState {
        layoutResultProxy?.let { layoutProxy ->
            if (text().isNotEmpty()) {
                setCursor(
                    computePageOffset(
                        layoutProxy = layoutProxy,
                        pagesAmount = 1
                    )
                )
            }
        }
        return this
    }

    fun previousPage(): PageScrollState {
        layoutResultProxy?.let { layoutProxy ->
            if (text().isNotEmpty()) {
                setCursor(
                    computePageOffset(
                        layoutProxy = layoutProxy,
                        pagesAmount = -1
                    )
                )
            }
        }
        return this
    }
}
