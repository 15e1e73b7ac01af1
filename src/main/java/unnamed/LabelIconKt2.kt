/*
 * Defines a rounded, auto-mirrored label icon as an extension property on Icons. It builds the
 * ImageVector on first access and keeps it in a file-level variable, so later reads return the
 * same instance without rebuilding the path.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * This cache stays null until the getter first runs, and nothing here ever clears it.
 */
private var cachedLabelIcon: ImageVector? = null

public val Icons.AutoMirrored.Rounded.Label: ImageVector
    get() {
        val cached = cachedLabelIcon
        if (cached != null) {
            return cached
        } else {
            // The 24 by 24 viewport matches the 24 dp default size, so one path unit equals one
            // dp. Setting autoMirror flips the shape in right-to-left layouts.
            val icon =
                ImageVector.Builder(
                    name = "AutoMirrored.Rounded.Label",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                    autoMirror = true
                ).apply {
                    path(
                        name = "",
                        fill = SolidColor(Color.a()),
                        fillAlpha = 1f,
                        stroke = null,
                        strokeAlpha = 1f,
                        strokeLineWidth = 1.0f,
                        strokeLineCap = StrokeCap.a(),
                        strokeLineJoin = StrokeJoin.a(),
                        strokeLineMiter = 1f,
                        pathFillType = kuk.a(),
                    ) {
                        // The outline runs from a rounded rectangle at x 3 to 16 into a point on
                        // the right, then closes back at the start.
                        moveTo(17.63f, 5.84f)
                        curveTo(17.27f, 5.33f, 16.67f, 5.0f, 16.0f, 5.0f)
                        lineTo(5.0f, 5.01f)
                        curveTo(3.9f, 5.01f, 3.0f, 5.9f, 3.0f, 7.0f)
                        verticalLineToRelative(10.0f)
                        curveToRelative(0f, 1.1f, 0.9f, 1.99f, 2.0f, 1.99f)
                        lineTo(16.0f, 19.0f)
                        curveToRelative(0.67f, 0f, 1.27f, -0.33f, 1.63f, -0.84f)
                        // From (17.63, 18.16) this reaches (21.59, 12.58), and the following curve
                        // rounds the tip down to (21.59, 11.42).
                        lineToRelative(3.96f, -5.58f)
                        curveToRelative(0.25f, -0.35f, 0.25f, -0.81f, 0f, -1.16f)
                        lineToRelative(-3.96f, -5.58f)
                        close()
                    }
                }.build().also {
                    // The instance is stored before it is returned, so the next access takes the
                    // cached branch.
                    cachedLabelIcon = it
                }

            return icon
        }
    }
