package unnamed

/** Maps normalized coordinates to pixels: ((x - offsetX) * scale, (y - offsetY) * scaleY). */
data class ViewFrame(
    val offsetX: Float,
    val offsetY: Float,
    val scale: Float,
    val scaleY: Float = scale,
) {
    fun mapX(x: Float): Float = (x - offsetX) * scale

    fun mapY(y: Float): Float = (y - offsetY) * scaleY
}
