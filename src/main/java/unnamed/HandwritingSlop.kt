/*
 * Gives handwriting input a slop area padded 10 dp left and right and 40 dp top and bottom,
 * exposed as HandwritingSlopPadding and used as the optional hover icon's touch bounds, then
 * chains a slop-exceeded detector.
 */
package unnamed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier

val largeSlop = 40.dp.value
val smallSlop = 10.dp.value
val slopPadding = PaddingValues(smallSlop.dp, largeSlop.dp, smallSlop.dp, largeSlop.dp)

public actual val HandwritingSlopPadding: PaddingValues get() = slopPadding

public actual fun Modifier.handwritingSlop(
    enabled: Boolean,
    showHoverIcon: Boolean,
    onHandwritingSlopExceeded: () -> Unit
): Modifier {
    // If either switch is off, the receiver comes back untouched.
    if (!enabled || !HandwritingSupport.isEnabled) return this
    var result = this
    if (showHoverIcon) {
        result = result.applyIconWithTouchBounds(HoverIconFactory.create(), false, slopPadding)
    }
    return result.then(HandwritingSlopDetector(onHandwritingSlopExceeded))
}
