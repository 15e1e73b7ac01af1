package unnamed

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Span that applies the given `fontFeatureSettings` to the paint when text is drawn and measured.
 */
internal class FontFeatureSpan(private val fontFeatureSettings: String) : MetricAffectingSpan() {
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.fontFeatureSettings = fontFeatureSettings
    }

    /**
     * Also applied while measuring, because font features can change glyph widths and so the text
     * layout.
     */
    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.fontFeatureSettings = fontFeatureSettings
    }
}
