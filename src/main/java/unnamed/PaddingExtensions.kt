/*
 * Adds padding helpers that append a PaddingElement to a ChainedModifier, plus a way to sum
 * Android dimension resources into a single Dp value.
 */
package unnamed

import android.content.res.Resources
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun ChainedModifier.paddingAll(all: Dp): ChainedModifier {
    val paddingValues = all.toPaddingAmount()
    return this.then(PaddingElement(start = paddingValues, top = paddingValues, end = paddingValues, bottom = paddingValues))
}

/**
 * Any edge left out defaults to zero, so only the edges that are passed get padding.
 */
fun ChainedModifier.paddingFromEdges(start: Dp = Dp(0f), top: Dp = Dp(0f), end: Dp = Dp(0f), bottom: Dp = Dp(0f)): ChainedModifier {
    return this.then(
        PaddingElement(
            start = start.toPaddingAmount(),
            top = top.toPaddingAmount(),
            end = end.toPaddingAmount(),
            bottom = bottom.toPaddingAmount()
        )
    )
}

fun ChainedModifier.paddingSymmetric(horizontal: Dp, vertical: Dp): ChainedModifier {
    return this.then(
        PaddingElement(
            start = horizontal.toPaddingAmount(),
            top = vertical.toPaddingAmount(),
            end = horizontal.toPaddingAmount(),
            bottom = vertical.toPaddingAmount()
        )
    )
}

fun Dp.toPaddingAmount(): PaddingAmount = PaddingAmount(this)

/**
 * getDimension returns pixels, and dividing by density converts them back to dp. A 16 dp resource
 * at density 2 reads as 32 px and yields 16 dp. An empty list gives 0.dp.
 */
fun List<Int>.sumDimensionDp(resources: Resources): Dp = fold(0.dp) { acc, d ->
    acc + (resources.getDimension(d) / resources.displayMetrics.density).dp
}

fun totalDimensionDp(dimens: List<Int>, resources: Resources): Dp = dimens.sumDimensionDp(resources)
