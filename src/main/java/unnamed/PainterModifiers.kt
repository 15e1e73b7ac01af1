/*
 * Adds a modifier that draws a Painter by appending a PainterElement built from the arguments.
 */
package unnamed

import androidx.compose.ui.draw.PainterElement

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale

/**
 * then places the element after the modifiers already in the chain; by default the painter sizes
 * to its intrinsics, is centered, uses ContentScale.Inside and has no color filter.
 */
fun Modifier.paint(
    painter: Painter,
    sizeToIntrinsics: Boolean = true,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Inside,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null
): Modifier = then(
    PainterElement(
        painter,
        sizeToIntrinsics,
        alignment,
        contentScale,
        alpha,
        colorFilter
    )
)
