/*
 * Builds two shared modifiers: one pads content by the fade size on the left and right, the other
 * on the top and bottom. A layout step then removes that padding from the reported size and shifts
 * the content back. The padded area therefore reaches past the node's bounds without changing the
 * space the parent gives it. Each modifier is created once and returned by its getter, and its
 * semantics step merges descendants into one node.
 */
package unnamed

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset

/**
 * The fade size is the padding on each side, rounded to pixels with the current density when
 * measured.
 */
private val horizontalFadeSize = 10.0.dp

private val verticalFadeSize = 10.0.dp

fun getHorizontalFadeModifier(): Modifier = horizontalFadeModifier
private val horizontalFadeModifier: Modifier =
    Modifier.layout { measurable, constraints -> measureHorizontal(this, measurable, constraints) }
        .semantics(mergeDescendants = true) {}
        .padding(horizontal = horizontalFadeSize)

fun getVerticalFadeModifier(): Modifier = verticalFadeModifier
private val verticalFadeModifier: Modifier =
    Modifier.layout { measurable, constraints -> measureVertical(this, measurable, constraints) }
        .semantics(mergeDescendants = true) {}
        .padding(vertical = verticalFadeSize)

// Measures the padded content with room for the padding on both sides,
// then reports the size without it and shifts the content back by the padding.
fun measureHorizontal(
    scope: MeasureScope,
    measurable: Measurable,
    constraints: Constraints
): MeasureResult {
    // For example, at density 2 this gives px 20 and dy 40. A max width of 300 becomes 340 for the
    // padded child, the reported width is 300, and the child is placed at x -20.
    val px = with(scope) { horizontalFadeSize.roundToPx() }
    val dy = px * 2
    // Constraints.offset adds dy to both the min and the max width, so the padded child gets the
    // full extra room.
    val placeable = measurable.measure(constraints.offset(dy, 0))
    return scope.layout(placeable.width - dy, placeable.height) {
        placeable.place(-px, 0)
    }
}

/**
 * Vertical counterpart of measureHorizontal: it widens the height constraints by twice the fade
 * size, reports the height minus it and places the content px upward.
 */
fun measureVertical(
    scope: MeasureScope,
    measurable: Measurable,
    constraints: Constraints
): MeasureResult {
    val px = with(scope) { verticalFadeSize.roundToPx() }
    val dy = px * 2
    val placeable = measurable.measure(constraints.offset(0, dy))
    return scope.layout(placeable.width, placeable.height - dy) {
        placeable.place(0, -px)
    }
}
