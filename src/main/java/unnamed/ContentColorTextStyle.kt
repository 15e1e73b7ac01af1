/*
 * Runs composable content with the given content color and a text style layered over the
 * surrounding one.
 */
package unnamed

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

@Composable
fun provideContentColorTextStyle(
    color: Color,
    style: TextStyle,
    content: @Composable () -> Unit
) {
    // Merging keeps the inherited style's attributes wherever the passed style leaves them
    // unspecified.
    val mergedStyle = LocalTextStyle.current.merge(style)
    CompositionLocalProvider(
        LocalContentColor provides color,
        LocalTextStyle provides mergedStyle,
        content = content
    )
}
