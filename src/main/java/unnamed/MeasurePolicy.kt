/*
 * Declares a layout's measure step and gives default intrinsic-size answers built on top of it.
 * Each intrinsic method wraps every child in a MeasurableWithIntrinsics that carries the min/max
 * choice and the queried dimension. It then runs the ordinary measure through a MeasureScopeImpl
 * and reads the matching side of the result. An intrinsic query therefore costs one full measure
 * pass over the wrapped children, and its result depends only on what measure reports.
 */
package unnamed

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMinMax
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * [MeasurePolicy] defines how a layout measures its children and computes its
 * intrinsic sizes.
 */
fun interface MeasurePolicy {
    fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult

    /**
     * The given width becomes only the maximum width. The minimum width stays 0 and the height
     * stays unbounded, and the result is the measured height.
     */
    fun DensityWithLayoutDirection.maxIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int
    ): Int {
        val list = ArrayList<MeasurableWithIntrinsics>(measurables.size)
        for (i in 0 until measurables.size) {
            list.add(MeasurableWithIntrinsics(measurables[i], IntrinsicMinMax.Max, IntrinsicDimension.Height))
        }
        val constraints = Constraints(maxWidth = width)
        return MeasureScopeImpl(this, layoutDirection).measure(list, constraints).height
    }

    fun DensityWithLayoutDirection.minIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int
    ): Int {
        val list = ArrayList<MeasurableWithIntrinsics>(measurables.size)
        for (i in 0 until measurables.size) {
            list.add(MeasurableWithIntrinsics(measurables[i], IntrinsicMinMax.Min, IntrinsicDimension.Height))
        }
        val constraints = Constraints(maxWidth = width)
        return MeasureScopeImpl(this, layoutDirection).measure(list, constraints).height
    }

    /**
     * Width queries mirror the height ones: the given height becomes only the maximum height, the
     * width stays unbounded, and the measured width is returned.
     */
    fun DensityWithLayoutDirection.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int
    ): Int {
        val list = ArrayList<MeasurableWithIntrinsics>(measurables.size)
        for (i in 0 until measurables.size) {
            list.add(MeasurableWithIntrinsics(measurables[i], IntrinsicMinMax.Max, IntrinsicDimension.Width))
        }
        val constraints = Constraints(maxHeight = height)
        return MeasureScopeImpl(this, layoutDirection).measure(list, constraints).width
    }

    fun DensityWithLayoutDirection.minIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int
    ): Int {
        val list = ArrayList<MeasurableWithIntrinsics>(measurables.size)
        for (i in 0 until measurables.size) {
            list.add(MeasurableWithIntrinsics(measurables[i], IntrinsicMinMax.Min, IntrinsicDimension.Width))
        }
        val constraints = Constraints(maxHeight = height)
        return MeasureScopeImpl(this, layoutDirection).measure(list, constraints).width
    }
}
