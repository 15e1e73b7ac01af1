/*
 * Lazily builds a rounded, auto-mirrored vector icon as an extension property on
 * Icons.AutoMirrored.Rounded and caches it in a file-private variable. The first read runs the
 * path commands once. Every later read returns the same ImageVector instance.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

val Icons.AutoMirrored.Rounded.ChatIcon: ImageVector
    get() {
        // Returning the cached vector here means the path is only built on the first access.
        if (_chat != null) {
            return _chat!!
        }
        // With autoMirror set to true, Compose flips the icon horizontally in right-to-left
        // layouts.
        _chat =
            materialIcon(name = "AutoMirrored.Rounded.Chat", autoMirror = true) {
                materialPath {
                    // This is the outer outline, traced from (20,2) left to about (2,4), down to
                    // (2,22), up by (4,-4) to (6,18), across to (20,18), round to (22,16), and
                    // back up to (20,2) with rounded corners.
                    moveTo(20.0f, 2.0f)
                    lineTo(4.0f, 2.0f)
                    curveToRelative(-1.1f, 0.0f, -1.99f, 0.9f, -1.99f, 2.0f)
                    lineTo(2.0f, 22.0f)
                    lineToRelative(4.0f, -4.0f)
                    horizontalLineToRelative(14.0f)
                    curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                    lineTo(22.0f, 4.0f)
                    curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                    close()
                    // This is a pill spanning x 6 to 18 and y 9 to 11, with its half-round ends
                    // built from a curve plus a reflected curve.
                    moveTo(7.0f, 9.0f)
                    horizontalLineToRelative(10.0f)
                    curveToRelative(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
                    reflectiveCurveToRelative(-0.45f, 1.0f, -1.0f, 1.0f)
                    lineTo(7.0f, 11.0f)
                    curveToRelative(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
                    reflectiveCurveToRelative(0.45f, -1.0f, 1.0f, -1.0f)
                    close()
                    // This is a shorter pill spanning x 6 to 14 and y 12 to 14.
                    moveTo(13.0f, 14.0f)
                    lineTo(7.0f, 14.0f)
                    curveToRelative(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
                    reflectiveCurveToRelative(0.45f, -1.0f, 1.0f, -1.0f)
                    horizontalLineToRelative(6.0f)
                    curveToRelative(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
                    reflectiveCurveToRelative(-0.45f, 1.0f, -1.0f, 1.0f)
                    close()
                    // This is the top pill spanning x 6 to 18 and y 6 to 8.
                    moveTo(17.0f, 8.0f)
                    lineTo(7.0f, 8.0f)
                    curveToRelative(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
                    reflectiveCurveToRelative(0.45f, -1.0f, 1.0f, -1.0f)
                    horizontalLineToRelative(10.0f)
                    curveToRelative(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
                    reflectiveCurveToRelative(-0.45f, 1.0f, -1.0f, 1.0f)
                    close()
                }
            }
        return _chat!!
    }

/**
 * Holds the cached icon and stays null until the getter first runs.
 */
private var _chat: ImageVector? = null
