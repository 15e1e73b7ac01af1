/*
 * Crop drags record which handle was hit and the crop rect at drag start, sum the drag distance,
 * turn it into a fraction of the view size and write a new crop rect into editorState. Markup
 * drags build a preview shape in markupShape in whole-image 0..1 coordinates and append it to
 * marks when the drag ends. Text taps place a TextDraft. Background-removal taps pass the tap, as
 * a fraction of the view, to renderEditorOverlay. The Ref holders made inside invoke carry state
 * between the start, move and end callbacks of one detector.
 */
package unnamed

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Installs one gesture detector chosen by the current tool: crop drags, background-removal taps,
 * markup taps or drags. Several constructor values share a type (many are MutableState<Boolean>),
 * so swapped arguments still compile. currentState is a plain ImageEditorState captured at construction,
 * not a State read on each gesture.
 */
class EditorPointerHandler(
    private val canRemoveBackground: Boolean,
    private val isBusy: MutableState<Boolean>,
    private val editTool: MutableState<EditTool>,
    private val imageState: State<ImageEditorState>,
    private val editorState: MutableState<ImageEditorState>,
    private val selection: MutableState<TextDraft?>,
    private val imageSize: State<Pair<Int, Int>>,
    private val isRemovalEnabled: MutableState<Boolean>,
    private val bitmapRefCounter: BitmapRefCounter,
    private val currentState: ImageEditorState,
    private val scope: CoroutineScope,
    private val isPending: MutableState<Boolean>,
    private val jobState: MutableState<Job?>,
    private val bitmapState: MutableState<Bitmap?>,
    private val timestamp: MutableLongState,
    private val offsetState: MutableState<Offset>,
    private val isDragging: MutableState<Boolean>,
    private val textState: MutableState<String>,
    private val appContainer: AppContainer,
    private val isMarkupActive: MutableState<Boolean>,
    private val markupKind: MutableState<MarkupKind>,
    private val textScale: MutableFloatState,
    private val textBox: MutableState<TextDraft?>,
    private val strokeWidth: MutableFloatState,
    private val countHolder: MutableIntState,
    private val markupShape: MutableState<MarkupShape?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tool and flags are read once when invoke starts, so later changes do not switch
        // detectors within the same run.
        if (isBusy.value) return
        if (editTool.value == EditTool.CROP) {
            // Handle code 0 means no handle until onDragStart sets one, so moves before a hit do
            // nothing.
            val activeHandle = Ref.IntRef()
            val dragRect = Ref.ObjectRef<Rect>()
            dragRect.element = Rect.Zero
            val dragStart = Ref.ObjectRef<Offset>()
            dragStart.element = Offset.Zero
            detectDragGestures(
                onDragStart = { offset -> detectCropHandle(dragRect, dragStart, this@invoke, activeHandle, imageState, offset) },
                onDragEnd = { cancelCropDrag(activeHandle, editorState, selection) },
                onDragCancel = { resetCropHandle(activeHandle, editorState, selection) },
                onDrag = { change, dragAmount -> applyCropGesture(activeHandle, dragStart, this@invoke, dragRect, imageState, imageSize, editorState, change, dragAmount) }
            )
            return
        }
        if (editTool.value == EditTool.REMOVE_BACKGROUND && canRemoveBackground && isRemovalEnabled.value) {
            detectTapGestures(onTap = { offset -> applyBackgroundRemoval(this@invoke, bitmapRefCounter, currentState, scope, isPending, jobState, bitmapState, timestamp, offsetState, isRemovalEnabled, isDragging, textState, appContainer, canRemoveBackground, selection, editorState, isMarkupActive, editTool, offset) })
            return
        }
        if (editTool.value == EditTool.MARKUP) {
            if (markupKind.value == MarkupKind.TEXT) {
                detectTapGestures(onTap = { offset -> placeTextBox(this@invoke, imageState, textScale, textBox, offset) })
                return
            }
            // Holds the drag start in image coordinates so that mosaic regions can be rebuilt from
            // it on every move.
            val startTap = Ref.ObjectRef<Offset>()
            startTap.element = Offset.Zero
            detectDragGestures(
                onDragStart = { offset -> startMarkupShape(startTap, this@invoke, imageState, strokeWidth, markupKind, countHolder, markupShape, offset) },
                onDragEnd = { commitMarkup(markupShape, imageState, selection, editorState) },
                onDragCancel = { clearMarkup(markupShape) },
                onDrag = { change, dragAmount -> updateMarkupShape(startTap, this@invoke, imageState, markupShape, change, dragAmount) }
            )
        }
    }

    companion object {
        private fun applyCropGesture(
            activeHandle: Ref.IntRef,
            dragStart: Ref.ObjectRef<Offset>,
            scope: PointerInputScope,
            dragRect: Ref.ObjectRef<Rect>,
            imageState: State<ImageEditorState>,
            imageSize: State<Pair<Int, Int>>,
            editorState: MutableState<ImageEditorState>,
            change: PointerInputChange,
            dragAmount: Offset
        ) {
            // Returns before consuming the change, so a drag that missed the crop rect is left to
            // other handlers.
            if (activeHandle.element == 0) return
            change.consume()
            // dragStart holds the total drag since the start, not a start point. The new rect is
            // computed again from the start rect on every move, so rounding does not add up.
            dragStart.element = dragStart.element + dragAmount
            // As an example, a 1000 px wide view dragged a total of 100 px right gives normDelta
            // 0.1. coerceAtLeast(1) avoids dividing by zero before layout.
            val normDelta = dragStart.element.x / scope.size.width.coerceAtLeast(1)
            val normDeltaY = dragStart.element.y / scope.size.height.coerceAtLeast(1)
            val currentEdit = imageState.value
            val (width, height) = imageSize.value
            val editCrop = currentEdit.cropState
            // Handle 5 moves the whole rect. Corners keep the aspect ratio only while the crop is
            // locked. Edge handles are never picked while locked.
            val newRect = if (activeHandle.element == 5) {
                moveStart(dragRect.element, normDelta, normDeltaY)
            } else if (editCrop.isLocked) {
                val ratio = if (activeHandle.element in 1..4 && width > 0 && height > 0) {
                    // With no fixed ratio the image's own pixel aspect ratio is used.
                    val baseRatio = editCrop.ratio ?: (width.toFloat() / height.toFloat())
                    // Converts a pixel aspect ratio into normalized width per normalized height.
                    // For a square on a 4000x3000 image this is 1 * 3000 / 4000 = 0.75. The
                    // image's own ratio always gives 1.
                    baseRatio * height.toFloat() / width.toFloat()
                } else {
                    null
                }
                if (ratio != null) {
                    moveHandleWithRatio(dragRect.element, activeHandle.element, normDelta, normDeltaY, ratio)
                } else {
                    moveHandle(dragRect.element, activeHandle.element, normDelta, normDeltaY)
                }
            } else {
                moveHandle(dragRect.element, activeHandle.element, normDelta, normDeltaY)
            }
            setImageState(editorState, currentEdit.copy(crop = newRect))
        }

        private fun startMarkupShape(
            startTap: Ref.ObjectRef<Offset>,
            scope: PointerInputScope,
            imageState: State<ImageEditorState>,
            strokeWidth: MutableFloatState,
            markupKind: MutableState<MarkupKind>,
            countHolder: MutableIntState,
            markupShape: MutableState<MarkupShape?>,
            offset: Offset
        ) {
            startTap.element = toNormalizedOffset(scope, imageState, offset)
            // Turns the dp stroke width into pixels and then into whole-image units. For example,
            // 8 px at a fit scale of 1000 gives 0.008, so the stroke keeps its size relative to
            // the image when the crop changes.
            val thickness = with(scope) { strokeWidth.floatValue.dp.toPx() } / computeFitScale(scope, imageState)
            val point = startTap.element
            // Strokes start as a single point, shapes as zero-length from point to point, and
            // mosaic regions as an empty rect. TEXT gives null, so the drag adds nothing.
            val mark: MarkupShape? = when (markupKind.value) {
                MarkupKind.PEN -> StrokeMark(listOf(point), countHolder.intValue, thickness, false)
                MarkupKind.HIGHLIGHTER -> StrokeMark(listOf(point), countHolder.intValue, thickness, true)
                MarkupKind.ARROW -> ShapeMark(MarkupKind.ARROW, point, point, countHolder.intValue, thickness)
                MarkupKind.LINE -> ShapeMark(MarkupKind.LINE, point, point, countHolder.intValue, thickness)
                MarkupKind.RECTANGLE -> ShapeMark(MarkupKind.RECTANGLE, point, point, countHolder.intValue, thickness)
                MarkupKind.ELLIPSE -> ShapeMark(MarkupKind.ELLIPSE, point, point, countHolder.intValue, thickness)
                MarkupKind.BLUR -> MosaicRegion(smooth = true, bounds = Rect(point.x, point.y, point.x, point.y))
                MarkupKind.PIXELATE -> MosaicRegion(smooth = false, bounds = Rect(point.x, point.y, point.x, point.y))
                MarkupKind.TEXT -> null
            }
            markupShape.value = mark
        }

        private fun commitMarkup(
            markupShape: MutableState<MarkupShape?>,
            imageState: State<ImageEditorState>,
            selection: MutableState<TextDraft?>,
            editorState: MutableState<ImageEditorState>
        ) {
            val shape = markupShape.value
            // The preview is cleared before the check, so it disappears even when the shape is
            // rejected.
            markupShape.value = null
            // Only shapes that pass isValidSelection are appended. The new marks list is a copy
            // with the shape at the end, so draw order follows commit order.
            if (shape != null && isValidSelection(shape)) {
                val currentEdit = imageState.value
                syncEditorState(selection, editorState, currentEdit.copy(marks = (currentEdit.marks + listOf(shape))))
            }
        }

        private fun clearMarkup(markupShape: MutableState<MarkupShape?>) {
            markupShape.value = null
        }

        private fun updateMarkupShape(
            startTap: Ref.ObjectRef<Offset>,
            scope: PointerInputScope,
            imageState: State<ImageEditorState>,
            markupShape: MutableState<MarkupShape?>,
            change: PointerInputChange,
            dragAmount: Offset
        ) {
            change.consume()
            // Uses the absolute pointer position rather than dragAmount, so each point lands
            // exactly under the finger.
            val point = toNormalizedOffset(scope, imageState, change.position)
            var shape = markupShape.value
            if (shape is StrokeMark) {
                shape = shape.copy(points = shape.points + listOf(point))
            } else if (shape is ShapeMark) {
                shape = shape.copy(end = point)
            } else if (shape is MosaicRegion) {
                // min and max keep the rect ordered whichever way the drag goes. For example, a
                // start at (0.6, 0.6) and a point at (0.2, 0.3) give Rect(0.2, 0.3, 0.6, 0.6).
                shape = shape.copy(
                    bounds = Rect(
                        minOf(startTap.element.x, point.x),
                        minOf(startTap.element.y, point.y),
                        maxOf(startTap.element.x, point.x),
                        maxOf(startTap.element.y, point.y)
                    )
                )
            }
            // A null shape stays null, so moves after a TEXT start or a cancel change nothing.
            markupShape.value = shape
        }

        private fun detectCropHandle(
            dragRect: Ref.ObjectRef<Rect>,
            dragStart: Ref.ObjectRef<Offset>,
            scope: PointerInputScope,
            activeHandle: Ref.IntRef,
            imageState: State<ImageEditorState>,
            offset: Offset
        ) {
            val currentRect = imageState.value.crop
            dragRect.element = currentRect
            // Reset because applyCropGesture adds each move onto this total.
            dragStart.element = Offset.Zero
            val width = scope.size.width.coerceAtLeast(1).toFloat()
            val height = scope.size.height.coerceAtLeast(1).toFloat()
            val left = currentRect.left * width
            val top = currentRect.top * height
            val right = currentRect.right * width
            val bottom = currentRect.bottom * height
            // The touch tolerance around handles is a fixed 24 dp, for example 66 px at density
            // 2.75.
            val hitRadius = with(scope) { 24f.dp.toPx() }
            val isLocked = imageState.value.cropState.isLocked
            val x = offset.x
            val y = offset.y
            val inYRange = y in (top - hitRadius)..(bottom + hitRadius)
            val inXRange = x in (left - hitRadius)..(right + hitRadius)
            val withinBounds = x in left..right && y in top..bottom
            // 1-4: corners, 6-9: left/right/top/bottom edges, 5: move the whole rect, 0: nothing
            activeHandle.element = when {
                hypot((x - left).toDouble(), (y - top).toDouble()).toFloat() < hitRadius -> 1
                hypot((x - right).toDouble(), (y - top).toDouble()).toFloat() < hitRadius -> 2
                hypot((x - left).toDouble(), (y - bottom).toDouble()).toFloat() < hitRadius -> 3
                hypot((x - right).toDouble(), (y - bottom).toDouble()).toFloat() < hitRadius -> 4
                // Edges use straight distance to the line, but only within the rect's span widened
                // by the hit radius.
                !isLocked && inYRange && abs(x - left) < hitRadius -> 6
                !isLocked && inYRange && abs(x - right) < hitRadius -> 7
                !isLocked && inXRange && abs(y - top) < hitRadius -> 8
                !isLocked && inXRange && abs(y - bottom) < hitRadius -> 9
                withinBounds -> 5
                else -> 0
            }
        }

        private fun resetCropHandle(activeHandle: Ref.IntRef, editorState: MutableState<ImageEditorState>, selection: MutableState<TextDraft?>) {
            // Does the same as cancelCropDrag: it drops the handle and then calls updateTextState.
            activeHandle.element = 0
            updateTextState(editorState, selection)
        }

        private fun applyBackgroundRemoval(
            scope: PointerInputScope,
            bitmapRefCounter: BitmapRefCounter,
            currentState: ImageEditorState,
            scope1: CoroutineScope,
            isPending: MutableState<Boolean>,
            jobState: MutableState<Job?>,
            bitmapState: MutableState<Bitmap?>,
            timestamp: MutableLongState,
            offsetState: MutableState<Offset>,
            isRemovalEnabled: MutableState<Boolean>,
            isDragging: MutableState<Boolean>,
            textState: MutableState<String>,
            appContainer: AppContainer,
            canRemoveBackground: Boolean,
            selection: MutableState<TextDraft?>,
            editorState: MutableState<ImageEditorState>,
            isMarkupActive: MutableState<Boolean>,
            editTool: MutableState<EditTool>,
            offset: Offset
        ) {
            // Divides by the view size only, without the crop rect that toNormalizedOffset uses.
            // For example, a tap at (540, 960) on a 1080x1920 view becomes (0.5, 0.5).
            val normalizedX = offset.x / scope.size.width.coerceAtLeast(1)
            val normalizedY = offset.y / scope.size.height.coerceAtLeast(1)
            // Works from the currentState captured at construction, not from imageState.
            renderEditorOverlay(
                bitmapRefCounter,
                currentState,
                scope1,
                isPending,
                jobState,
                bitmapState,
                timestamp,
                offsetState,
                isRemovalEnabled,
                isDragging,
                textState,
                appContainer,
                canRemoveBackground,
                selection,
                editorState,
                isMarkupActive,
                editTool,
                Offset(normalizedX, normalizedY)
            )
        }

        private fun placeTextBox(
            scope: PointerInputScope,
            imageState: State<ImageEditorState>,
            textScale: MutableFloatState,
            textBox: MutableState<TextDraft?>,
            offset: Offset
        ) {
            // The box size is textScale dp in whole-image units, worked out in the same way as the
            // markup stroke width.
            textBox.value = TextDraft(toNormalizedOffset(scope, imageState, offset), with(scope) { textScale.floatValue.dp.toPx() } / computeFitScale(scope, imageState))
        }

        /**
         * Called on normal drag end. The new crop has already been written by each move, so only
         * the handle is cleared before updateTextState.
         */
        private fun cancelCropDrag(activeHandle: Ref.IntRef, editorState: MutableState<ImageEditorState>, selection: MutableState<TextDraft?>) {
            activeHandle.element = 0
            updateTextState(editorState, selection)
        }

        // How many pixels one unit of the cropped image covers, at least 1.
        fun computeFitScale(scope: PointerInputScope, imageState: State<ImageEditorState>): Float {
            val rect = imageState.value.crop
            // A crop side is taken as at least 0.05 so a tiny crop cannot blow the scale up. For
            // example, a 1080x1920 view with a 0.5 by 0.5 crop gives min(2160, 3840) = 2160.
            return minOf(scope.size.width / rect.width.coerceAtLeast(0.05f), scope.size.height / rect.height.coerceAtLeast(0.05f)).coerceAtLeast(1f)
        }

        // Maps a pointer position to 0..1 coordinates of the whole image, through the crop rect.
        fun toNormalizedOffset(scope: PointerInputScope, imageState: State<ImageEditorState>, offset: Offset): Offset {
            val rect = imageState.value.crop
            // For example, a crop with left 0.25 and width 0.5, on a 1000 px view tapped at x 500,
            // gives 0.25 + 0.5 * 0.5 = 0.5. Clamping keeps points on the image.
            val normX = (rect.left + offset.x / scope.size.width.coerceAtLeast(1) * rect.width)
                .coerceIn(0f, 1f)
            val normY = (rect.top + offset.y / scope.size.height.coerceAtLeast(1) * rect.height)
                .coerceIn(0f, 1f)
            return Offset(normX, normY)
        }
    }
}
