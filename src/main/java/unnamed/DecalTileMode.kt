/*
 * Exposes Android's DECAL shader tile mode, which leaves pixels outside the source bounds
 * transparent.
 */
package unnamed

import android.graphics.Shader

object DecalTileMode {

    fun getTileMode() = Shader.TileMode.DECAL
}
