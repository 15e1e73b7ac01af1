package unnamed

/** The tapped point of an object cutout, as fractions (0..1) of the image's width and height. */
data class TargetSize(val width: Float, val height: Float)
