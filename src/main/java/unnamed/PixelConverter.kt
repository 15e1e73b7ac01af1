/*
 * Converts an integer pixel count to dp through DensityConverter.pxToDp.
 */
package unnamed

public object PixelConverter {

    public fun toDp(px: Int): Int = DensityConverter.pxToDp(px)

}
