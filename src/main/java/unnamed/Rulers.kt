/*
 * Resolves one coordinate from several Compose layout rulers, taking the largest or smallest value
 * they currently provide and falling back to a default when none has one.
 */
package unnamed

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Ruler

internal fun Placeable.PlacementScope.resolveRuler(
    useGreaterValue: Boolean,
    rulers: Array<out Ruler>,
    defaultValue: Float,
): Float = resolveRulerValue(
    useGreaterValue = useGreaterValue,
    rulers = rulers,
    defaultValue = defaultValue,
)

// Picks the greatest (or smallest) value among the rulers that currently have one.
private fun Placeable.PlacementScope.resolveRulerValue(
    useGreaterValue: Boolean,
    rulers: Array<out Ruler>,
    defaultValue: Float,
): Float {
    var current = Float.NaN
    for (ruler in rulers) {
        val value = ruler.current(Float.NaN)
        // With useGreaterValue true and values NaN, 10, 4, current becomes 10.
        if (!value.isNaN() && (current.isNaN() || useGreaterValue == value > current)) current = value
    }
    return if (current.isNaN()) defaultValue else current
}
