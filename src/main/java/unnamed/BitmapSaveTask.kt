/*
 * Applies the edits in state to bitmap through renderEdits, using its default options.
 */
package unnamed

import android.graphics.Bitmap

suspend fun renderForSave(bitmap: Bitmap, state: EditState) =
        renderEdits(bitmap = bitmap, state = state)
