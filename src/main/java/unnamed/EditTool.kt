package unnamed

/** The image editor's tools; the pointer handler installs the gestures of the current one. */
enum class EditTool { CROP, ROTATE, FILTER, ADJUST, MARKUP, REMOVE_BACKGROUND }
