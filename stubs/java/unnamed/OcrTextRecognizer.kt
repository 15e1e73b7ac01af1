// Stand-in for the on-device text recognizer (ML Kit text recognition, not served on Maven
// Central and needing Google Play services): it finds no text in any image.
package unnamed

import android.graphics.Bitmap

object OcrTextRecognizer {
    /** The text recognized in [bitmap]; this stand-in has no recognizer and returns "". */
    fun recognize(bitmap: Bitmap): String = ""
}
