package unnamed

/** The crop tool's aspect lock: [ratio] is width / height, null for the image's own ratio. */
data class CropState(val isLocked: Boolean = false, val ratio: Float? = null)
