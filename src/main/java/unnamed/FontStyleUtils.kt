/*
 * Maps bold and italic flags, or a Compose font weight and style, to a single integer style code.
 */
package unnamed

import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

internal val FontWeight.Companion.AndroidBold: FontWeight
    get() = Bold

/**
 * Bold alone gives 1, italic alone 2, both 3 and neither 0.
 */
internal fun encodeFontStyle(isBold: Boolean, isItalic: Boolean): Int =
    if (isItalic && isBold) 3
    else if (isBold) 1
    else if (isItalic) 2
    else 0

/**
 * Any weight at or above Bold counts as bold.
 */
internal fun encodeFontStyleFromWeight(fontWeight: FontWeight, fontStyle: Int): Int =
    encodeFontStyle(
        fontWeight >= FontWeight.AndroidBold,
        FontStyle(fontStyle) == FontStyle.Italic
    )
