/*
 * Composable that stacks its content at the top-left corner, using SimpleLayoutPolicy for
 * measuring and placement.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout

@Composable
fun SimpleLayout(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = SimpleLayoutPolicy
    )
}
