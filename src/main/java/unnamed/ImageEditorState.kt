package unnamed

import androidx.compose.ui.geometry.Rect

/** The crop that keeps the whole image: normalized coordinates of the rotated frame. */
val FULL_CROP = Rect(0f, 0f, 1f, 1f)

/**
 * One set of edits of the image editor. renderEdits applies it to the working bitmap: quarter
 * turns, mirror and straighten angle, then the crop (normalized to the rotated frame), a filter
 * preset at a strength, the tone and colour adjustments, mosaic regions and markup.
 */
data class ImageEditorState(
    val quarterTurns: Int = 0,
    val flipped: Boolean = false,
    val angle: Float = 0f,
    val crop: Rect = FULL_CROP,
    val cropState: CropState = CropState(),
    val filter: FilterPreset = FilterPreset.NONE,
    val filterStrength: Float = 1f,
    val adjustments: Adjustments = Adjustments(),
    val marks: List<MarkupShape> = emptyList(),
) {
    /** The mosaic (pixelate / blur) regions among the marks. */
    val regions: List<MosaicRegion> get() = marks.filterIsInstance<MosaicRegion>()
}
