package unnamed

/** A search match's bounds on its page, as fractions (0 to 1) of the page's width and height. */
data class TextRect(val left: Float, val top: Float, val right: Float, val bottom: Float)
