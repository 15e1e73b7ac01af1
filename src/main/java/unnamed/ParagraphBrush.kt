package unnamed

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.text.Paragraph
import androidx.compose.ui.text.style.TextDecoration

import android.graphics.Matrix
import androidx.compose.ui.geometry.Size
import kotlin.math.max

fun Paragraph.drawBrushAcrossLines(
    canvas: Canvas,
    brush: Brush,
    alpha: Float,
    shadow: Shadow?,
    decoration: TextDecoration?,
    drawStyle: DrawStyle?,
    blendMode: BlendMode
) {
    // Saved here and restored at the end, undoing all the per-line translations.
    canvas.save()
    if (lines.size <= 1) {
        // A single line needs no shader offsets, so it is drawn line by line as is.
        drawBrushPerLine(canvas, brush, alpha, shadow, decoration, drawStyle, blendMode)
    } else {
        // Solid colours look the same per line, so only shader brushes need the shared shader.
        when (brush) {
            is SolidColor -> {
                drawBrushPerLine(canvas, brush, alpha,
                    shadow, decoration, drawStyle, blendMode)
            }

            is ShaderBrush -> {
                val lines = this.lines

                var totalHeight = 0f
                var maxWidth = 0f
                lines.fastForEach { line ->
                    totalHeight += line.layout.height
                    maxWidth = max(maxWidth, line.layout.width)
                }

                // Covers the widest line and the summed heights, so a gradient spans the whole
                // paragraph.
                val textDimensions = Size(maxWidth, totalHeight)

                // Create the shader for the entire text. Create a single shader so that the
                // gradient continues across all the lines of the paragraph if the brush is a
                // gradient.
                val shader = brush.createShader(textDimensions)

                val matrix = Matrix()
                // Starts from the shader's current local matrix before the per-line offsets are
                // set.
                shader.getLocalMatrix(matrix)

                lines.fastForEach { line ->
                    line.layout.paint(
                        canvas,
                        shader.asBrush(),
                        alpha,
                        shadow,
                        decoration,
                        drawStyle,
                        blendMode
                    )

                    // Moves the canvas down to the next line's top before it is painted.
                    canvas.translate(0f, line.layout.height)

                    // Adjust shader y axis position
                    matrix.setTranslate(0f, -line.layout.height)
                    shader.setLocalMatrix(matrix)
                }
            }
        }
    }
    canvas.restore()
}

/**
 * Draw each line separately, so that the brush handles the movement of each line.
 */
fun Paragraph.drawBrushPerLine(
    canvas: Canvas,
    brush: Brush,
    alpha: Float,
    shadow: Shadow?,
    decoration: TextDecoration?,
    drawStyle: DrawStyle?,
    blendMode: BlendMode
) {
    lines.fastForEach { line ->
        line.layout.paint(canvas, brush, alpha, shadow, decoration, drawStyle, blendMode)

        canvas.translate(0f, line.layout.height)
    }
}
