package unnamed

/** A mark drawn on an image in the editor, in normalized coordinates of the rotated frame. */
sealed interface MarkupShape
