/*
 * Fills an Android CursorAnchorInfo for the input method from a Compose text layout.
 * buildCursorAnchorInfo first resets the shared builder and sets the matrix and selection. It then
 * adds the insertion marker, the composing text with its character bounds, the editor bounds and
 * the line bounds, as the flags request and the SDK level allows. Positions given to the builder
 * are original text offsets, while layout queries use offsets converted through the OffsetMapping.
 * Visibility flags come from comparing each box with the inner text field bounds.
 */
package unnamed

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.CursorAnchorInfoApi33Helper
import androidx.compose.ui.text.input.CursorAnchorInfoApi34Helper
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.style.TextDirection

import android.graphics.Matrix
import android.os.Build
import android.view.inputmethod.CursorAnchorInfo

/**
 * Adds one bounds entry for each original offset from startOffset up to endOffset; the boxes for
 * the whole transformed range are fetched in one batch and then looked up per character.
 */
fun appendCharacterBounds(
    builder: CursorAnchorInfo.Builder,
    startOffset: Int,
    endOffset: Int,
    offsetMapping: OffsetMapping,
    textLayoutResult: TextLayoutResult,
    innerTextFieldBounds: Rect
): CursorAnchorInfo.Builder {
    val transformedStartOffset = offsetMapping.originalToTransformed(startOffset)
    val transformedEndOffset = offsetMapping.originalToTransformed(endOffset)
    val size = transformedEndOffset - transformedStartOffset
    // Holds four floats per transformed character: left, top, right, bottom. With an identity
    // mapping and offsets 2 to 5, size is 3 and the array holds 12 floats.
    val characterBounds = FloatArray(size * 4)

    textLayoutResult.multiParagraph.fillBoundingBoxes(
        TextRange(transformedStartOffset, transformedEndOffset),
        characterBounds,
        0
    )

    for (i in startOffset until endOffset) {
        val transformedOffset = offsetMapping.originalToTransformed(i)

        // Indexes relative to the batch start; for i = 4 in that example the box begins at index
        // 8.
        val bufIndex = (transformedOffset - transformedStartOffset) * 4
        val rect = Rect(
            left = characterBounds[bufIndex + 0],
            top = characterBounds[bufIndex + 1],
            right = characterBounds[bufIndex + 2],
            bottom = characterBounds[bufIndex + 3]
        )

        var flags = 0
        // Marks the box visible if it overlaps the field at all, so a partly clipped box carries
        // both the visible and the invisible flag.
        if (innerTextFieldBounds.overlaps(rect)) {
            flags = flags or CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION
        }
        // Flags an invisible part when either the top-left or the bottom-right corner falls
        // outside the field.
        if (!innerTextFieldBounds.containsPoint(rect.left, rect.top) ||
            !innerTextFieldBounds.containsPoint(rect.right, rect.bottom)
        ) {
            flags = flags or CursorAnchorInfo.FLAG_HAS_INVISIBLE_REGION
        }
        if (textLayoutResult.getBidiRunDirection(transformedOffset) == TextDirection.Rtl) {
            flags = flags or CursorAnchorInfo.FLAG_IS_RTL
        }
        // Keys the entry by the original offset i, not the transformed one.
        builder.addCharacterBounds(i, rect.left, rect.top, rect.right, rect.bottom, flags)
    }

    return builder
}

/**
 * Builds a [CursorAnchorInfo] from [builder], adding the API dependent data selected by the parameters.
 */

@ExperimentalComposeUiApi
fun buildCursorAnchorInfo(
    builder: CursorAnchorInfo.Builder,
    textFieldValue: EditableTextValue,
    offsetMapping: OffsetMapping,
    textLayoutResult: TextLayoutResult,
    matrix: Matrix,
    innerTextFieldBounds: Rect,
    decorationBoxBounds: Rect,
    includeInsertionMarker: Boolean,
    includeCharacterBounds: Boolean,
    includeEditorBounds: Boolean,
    includeLineBounds: Boolean,
): CursorAnchorInfo {
    // Clears data from any earlier use of the same builder, so entries from a previous build don't
    // carry over.
    builder.reset()
    builder.setMatrix(matrix)

    // Taking min and max keeps the range ordered even when the selection runs backwards.
    val selectionStart = textFieldValue.selection.min
    val selectionEnd = textFieldValue.selection.max
    builder.setSelectionRange(selectionStart, selectionEnd)

    if (includeInsertionMarker) {
        addInsertionMarker(
            builder,
            selectionStart,
            offsetMapping,
            textLayoutResult,
            innerTextFieldBounds,
        )
    }

    if (includeCharacterBounds) {
        // Turns a missing composition into -1 for both ends, which then fails the range check
        // below.
        val compositionStart =
            textFieldValue.composition?.min ?: -1
        val compositionEnd =
            textFieldValue.composition?.max ?: -1

        // Requires a non-negative start before the end, so an empty composition adds neither text
        // nor bounds; a composition from 3 to 7 reports four characters.
        if (compositionStart in 0..<compositionEnd) {
            builder.setComposingText(
                compositionStart, textFieldValue.text.subSequence(
                    compositionStart,
                    compositionEnd
                )
            )
            appendCharacterBounds(
                builder,
                compositionStart,
                compositionEnd,
                offsetMapping,
                textLayoutResult,
                innerTextFieldBounds
            )
        }
    }

    // Editor bounds need API 33 and line bounds need API 34; on older devices those include flags
    // have no effect.
    if (Build.VERSION.SDK_INT >= 33) {
        if (includeEditorBounds) {
            CursorAnchorInfoApi33Helper.setEditorBounds(builder, decorationBoxBounds)
        }
    }

    if (Build.VERSION.SDK_INT >= 34) {
        if (includeLineBounds) {
            CursorAnchorInfoApi34Helper.addLineBounds(builder, textLayoutResult, innerTextFieldBounds)
        }
    }

    return builder.build()
}

/**
 * Returns whether the point ([x], [y]) lies within this rect, edges included.
 */
fun Rect.containsPoint(x: Float, y: Float): Boolean =
    x in left..right && y in top..bottom

/**
 * Adds [CursorAnchorInfo.Builder.setInsertionMarkerLocation] information to [CursorAnchorInfo.Builder].
 */
fun addInsertionMarker(
    builder: CursorAnchorInfo.Builder,
    selectionStart: Int,
    offsetMapping: OffsetMapping,
    textLayoutResult: TextLayoutResult,
    innerTextFieldBounds: Rect,
): CursorAnchorInfo.Builder {
    // Leaves the builder without an insertion marker when the selection start is negative.
    if (selectionStart < 0) return builder

    val offset = offsetMapping.originalToTransformed(selectionStart)
    // The cursor's left edge is clamped into the layout width below; with a width of 200, a left
    // of 203 becomes 200.
    val cursorRect = textLayoutResult.getCursorRect(offset)
    // the upper 32 bits of the packed layout size hold the width
    val clampedX = cursorRect.left.coerceIn(0f, (textLayoutResult.size shr 32).toInt().toFloat())
    val startInBound = innerTextFieldBounds.containsPoint(clampedX, cursorRect.top)
    val endInBound = innerTextFieldBounds.containsPoint(clampedX, cursorRect.bottom)
    val insertionMarkerFlags = run {
        var flags = 0
        // Marks the marker visible if either end lies in the field, and flags an invisible part
        // unless both ends do.
        if (startInBound || endInBound) {
            flags = flags or CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION
        }
        if (!(startInBound && endInBound)) {
            flags = flags or CursorAnchorInfo.FLAG_HAS_INVISIBLE_REGION
        }
        if (textLayoutResult.getBidiRunDirection(offset) == TextDirection.Rtl) {
            flags = flags or CursorAnchorInfo.FLAG_IS_RTL
        }
        flags
    }
    // Passes the cursor bottom as both the baseline and the line bottom.
    builder.setInsertionMarkerLocation(
        clampedX,
        cursorRect.top,
        cursorRect.bottom,
        cursorRect.bottom,
        insertionMarkerFlags
    )
    return builder
}
