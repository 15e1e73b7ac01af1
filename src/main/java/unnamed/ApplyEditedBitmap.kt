package unnamed

import android.graphics.Bitmap

/**
 * Накладывает текущие правки на картинку.
 */
internal fun applyEditedBitmap(
    bitmap: Bitmap,
    state: ImageEditorState,
    hideEdits: Boolean
): Bitmap = renderEdits(bitmap, state, applyCrop = !hideEdits, drawMarks = !hideEdits)
