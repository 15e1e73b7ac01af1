package unnamed

/** Tone and colour adjustments of the image editor, each 0 when neutral (-1..1, sharpness and vignette 0..1). */
data class Adjustments(
    val exposure: Float = 0f,
    val brightness: Float = 0f,
    val contrast: Float = 0f,
    val saturation: Float = 0f,
    val warmth: Float = 0f,
    val tint: Float = 0f,
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val sharpness: Float = 0f,
    val vignette: Float = 0f,
) {
    /** True when no adjustment changes the colours (sharpness and vignette are separate passes). */
    val isDefault: Boolean
        get() = exposure == 0f && brightness == 0f && contrast == 0f && saturation == 0f && warmth == 0f && tint == 0f
}
