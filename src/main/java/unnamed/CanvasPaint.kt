package unnamed

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin

import android.graphics.Paint
import android.graphics.Shader

/**
 * Defines the common properties for drawing, such as color and stroke.
 */
internal interface CanvasPaint {
    /**
     * The alpha of the paint.
     */
    var alpha: Float

    /**
     * The style to be applied during painting.
     */
    var style: PaintingStyle

    /**
     * Throws unless an implementation overrides it, and callers must opt in to ExperimentalApi.
     */
    @ExperimentalApi
    fun asFrameworkPaint(): Paint = throw NotImplementedError()

    var color: ImmutableColor

    var blendMode: BlendMode

    var colorFilter: ColorFilter?

    var pathEffect: PathEffect?

    var strokeCap: StrokeCap

    var strokeJoin: StrokeJoin

    var strokeMiterLimit: Float

    var strokeWidth: Float

    var shader: Shader?

    /**
     * Quality when rendering bitmaps.
     */
    var filterQuality: FilterQuality
}
