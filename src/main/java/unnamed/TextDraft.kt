package unnamed

import androidx.compose.ui.geometry.Offset

/** A text label being placed in the editor: where it goes, its size (fraction of the image width) and its text so far. */
data class TextDraft(val position: Offset, val size: Float, val text: String = "")
