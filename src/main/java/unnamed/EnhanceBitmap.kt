package unnamed

import android.graphics.Bitmap

/**
 * Накладывает набор правок на картинку при улучшении.
 */
internal fun enhanceBitmap(
    bitmap: Bitmap,
    state: ImageEditorState
): Bitmap = renderEdits(bitmap, state)
