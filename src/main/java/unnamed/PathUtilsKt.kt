/*
 * Small helpers that bridge android.graphics.Path and GraphicsPath: they create or wrap paths,
 * throw IllegalStateException through fail, and map each path direction one to one onto the
 * platform's CW or CCW.
 */
package unnamed

import android.graphics.Path

/** Creates an empty path. */
internal inline fun createPath(): GraphicsPath = AndroidGraphicsPath()

internal inline fun Path.wrapPath(): GraphicsPath = AndroidGraphicsPath(this)

internal inline fun fail(
    message: String,
): Nothing = throw IllegalStateException(message)

internal val GraphicsPath.Direction.android: Path.Direction
    inline get() = androidPathDirection()

internal fun GraphicsPath.Direction.androidPathDirection(): Path.Direction =
    when (this) {
        GraphicsPath.Direction.CounterClockwise -> Path.Direction.CCW
        GraphicsPath.Direction.Clockwise -> Path.Direction.CW
    }
