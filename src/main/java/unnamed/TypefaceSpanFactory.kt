package unnamed

import android.graphics.Typeface
import android.text.style.TypefaceSpan

/** Creates a [TypefaceSpan] for a given [Typeface]. */
internal object TypefaceSpanFactory {
    /**
     * TypefaceSpan(Typeface) is available only from Android API 28.
     */
    fun createSpan(typeface: Typeface): TypefaceSpan = TypefaceSpan(typeface)
}
