package unnamed

import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Numerator of [ScaleRatio]. */
val MinStep: Dp = 0.125.dp

/** Denominator of [ScaleRatio]. */
val TouchSize: Dp = 18.dp

/** Factor applied to [SizeConfig.intrinsicSize] for [PointerType.b] pointers. */
internal val ScaleRatio: Float = MinStep / TouchSize

/**
 * Returns [SizeConfig.intrinsicSize] scaled by [ScaleRatio] when
 * [pointerType] is [PointerType.b]; every other pointer type gets the
 * unscaled value.
 */
fun SizeConfig.pointerAdjustedSize(pointerType: PointerType): Float = when {
    // The ratio is Dp divided by Dp, a Float of about 0.00694. For example, an intrinsicSize of
    // 144 becomes 1.0.
    pointerType == PointerType.b() -> this.intrinsicSize * ScaleRatio
    else -> this.intrinsicSize
}
