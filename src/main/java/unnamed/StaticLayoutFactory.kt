/*
 * Builds an Android StaticLayout from parameters and reports whether that layout needs fallback
 * line spacing.
 */
package unnamed

import androidx.compose.ui.text.android.StaticLayoutParams

import android.text.StaticLayout

interface StaticLayoutFactory {
    fun create(params: StaticLayoutParams): StaticLayout

    fun staticLayoutNeedsFallbackLineSpacing(
        staticLayout: StaticLayout,
        useFallbackLineSpacing: Boolean
    ): Boolean
}
