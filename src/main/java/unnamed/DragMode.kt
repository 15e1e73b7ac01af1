package unnamed

/** What a drag on the video player does, picked by its first movement. */
enum class DragMode { NONE, SEEK, BRIGHTNESS, VOLUME }
