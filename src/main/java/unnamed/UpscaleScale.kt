/*
 * Output scales for upscaling: each multiplier with its on-screen label.
 */
package unnamed

enum class UpscaleScale(val factor: Int, val label: String) {
    TWO(2, "2×"),
    THREE(3, "3×"),
    FOUR(4, "4×"),
    EIGHT(8, "8×"),
}
