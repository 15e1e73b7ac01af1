/*
 * Builds one 24 by 24 vector icon named "Rounded.Movie" from a fixed sequence of builder calls and
 * caches it in movieIcon. The first call to getMovieIcon does the construction, and every later
 * call returns that same stored object.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

object MovieIcons {
    /**
     * Holds null until the first getMovieIcon call. Setting it back to null makes the next call
     * build the icon again.
     */
    var movieIcon: ImageVector? = null

    /**
     * The elvis operator means construction runs only on a cache miss, and also stores the new
     * result before it is returned.
     */
    fun getMovieIcon(movie: Icons.Rounded): ImageVector =
        movieIcon
            ?: ImageVector.Builder(name = "Rounded.Movie", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f, autoMirror = false)
                .addPath(
                    PathBuilder().apply {
                        moveTo(18.0f, 4.0f)
                        lineToRelative(1.82f, 3.64f)
                        curveToRelative(0.08f, 0.16f, -0.04f, 0.36f, -0.22f, 0.36f)
                        horizontalLineToRelative(-1.98f)
                        curveToRelative(-0.38f, 0.0f, -0.73f, -0.21f, -0.89f, -0.55f)
                        lineTo(15.0f, 4.0f)
                        horizontalLineToRelative(-2.0f)
                        lineToRelative(1.82f, 3.64f)
                        curveToRelative(0.08f, 0.16f, -0.04f, 0.36f, -0.22f, 0.36f)
                        horizontalLineToRelative(-1.98f)
                        curveToRelative(-0.38f, 0.0f, -0.73f, -0.21f, -0.89f, -0.55f)
                        lineTo(10.0f, 4.0f)
                        horizontalLineTo(8.0f)
                        lineToRelative(1.82f, 3.64f)
                        curveToRelative(0.08f, 0.16f, -0.04f, 0.36f, -0.22f, 0.36f)
                        horizontalLineTo(7.62f)
                        curveToRelative(-0.38f, 0.0f, -0.73f, -0.21f, -0.9f, -0.55f)
                        lineTo(5.0f, 4.0f)
                        horizontalLineTo(4.0f)
                        curveToRelative(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
                        verticalLineToRelative(12.0f)
                        curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                        horizontalLineToRelative(16.0f)
                        curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                        verticalLineTo(5.0f)
                        curveToRelative(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
                        horizontalLineToRelative(-3.0f)
                        close()
                    }.nodes,
                    DefaultFillType, "", SolidColor(Color.Black), 1.0f, null, 1.0f, 1.0f, StrokeCap.Butt, StrokeJoin.Bevel, 1.0f,
                )
                .build()
                .also { movieIcon = it }
}
