package unnamed

import androidx.compose.ui.graphics.ImageBitmap

/** The notebook viewer's state: reading (with a fraction when known), failed, or read. */
internal sealed class ViewState {
    data class Loading(val progress: Float?) : ViewState()
    data class Error(val reason: ErrorKind) : ViewState()
    data class Loaded(val notebook: Notebook) : ViewState()
}

/** An output image being decoded, decoded, or undecodable. */
internal sealed class ImageLoadState {
    object Loading : ImageLoadState()
    data class Loaded(val bitmap: ImageBitmap) : ImageLoadState()
    object Failed : ImageLoadState()
}
