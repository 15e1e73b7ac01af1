package unnamed

/** One side of a WordprocessingML border: its `w:val` style name, width in points and RGB colour (null = auto). */
class BorderSide(val style: String, val width: Float, val color: Int?)
