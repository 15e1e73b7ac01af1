/*
 * Maps an xfrm node (off, ext, rot, flipH, flipV) from EMU values into a target space and returns
 * Bounds. The offset is subtracted, then position and size are scaled. Mirroring the container
 * horizontally or vertically reflects the position, toggles the matching flip flag and negates the
 * rotation.
 */
package unnamed

class ShapeTransform(
    val offsetX: Double,
    val offsetY: Double,
    val scaleX: Double,
    val scaleY: Double,
    val width: Float,
    val height: Float,
    val flipHorizontal: Boolean,
    val flipVertical: Boolean
) {
    fun fromXfrm(xfrm: XNode): Bounds {
        val off = xfrm.findChild("off")
        val ext = xfrm.findChild("ext")
        val emu_x = off?.getLongAttribute("x") ?: 0L
        val emu_y = off?.getLongAttribute("y") ?: 0L
        // A missing off or ext node yields zero, and negative extents are clamped to zero.
        val emu_cx = (ext?.getLongAttribute("cx") ?: 0L).coerceAtLeast(0L)
        val emu_cy = (ext?.getLongAttribute("cy") ?: 0L).coerceAtLeast(0L)
        val x = ((emu_x - offsetX) * scaleX).toFloat()
        val y = ((emu_y - offsetY) * scaleY).toFloat()
        val w = (emu_cx * scaleX).toFloat()
        val h = (emu_cy * scaleY).toFloat()
        val rot60k = xfrm.getLongAttribute("rot") ?: 0L
        // "rot" is stored in 1/60000 of a degree
        val rotation = rot60k.toFloat() / 60000f
        var flipH = parseBoolean(xfrm.getAttribute("flipH"))
        var flipV = parseBoolean(xfrm.getAttribute("flipV"))
        var finalX = x
        var finalY = y
        var finalRotation = rotation
        if (flipHorizontal) {
            // Reflects across the container width. For example, x = 10, w = 20 and width = 100
            // give 70.
            finalX = width - x - w
            flipH = !flipH
            finalRotation = -finalRotation
        }
        if (flipVertical) {
            finalY = height - y - h
            flipV = !flipV
            // When both mirrors apply, the rotation is negated twice and ends up unchanged.
            finalRotation = -finalRotation
        }
        return Bounds(finalX, finalY, w, h, finalRotation, flipH, flipV)
    }

    companion object {
        /**
         * Divides EMU values by 9525 with no offset. The zero container size is unused because
         * both mirrors are off.
         */
        val IDENTITY = ShapeTransform(
            offsetX = 0.0, offsetY = 0.0,
            scaleX = 1.0 / 9525.0, scaleY = 1.0 / 9525.0,
            width = 0f, height = 0f,
            flipHorizontal = false, flipVertical = false
        )
    }
}
