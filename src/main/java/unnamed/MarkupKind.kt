package unnamed

/** The markup tool's kinds: strokes, shapes, mosaic regions and text. */
enum class MarkupKind { PEN, HIGHLIGHTER, ARROW, LINE, RECTANGLE, ELLIPSE, BLUR, PIXELATE, TEXT }
