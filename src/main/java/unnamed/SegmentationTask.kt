/*
 * Renders edits for segmentation with the overlay drawn but the text left out.
 */
package unnamed

import android.graphics.Bitmap

suspend fun renderForSegmentation(inputBitmap: Bitmap, state: EditState) =
        renderEdits(bitmap = inputBitmap, state = state, includeOverlay = true, includeText = false)
