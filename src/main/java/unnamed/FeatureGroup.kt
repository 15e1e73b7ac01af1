package unnamed

/** A slot holds replacement handlers for one job; defaultHandlerName runs while none is on. */
enum class FeatureGroup(val defaultHandlerName: String) {
    PDF_ASSISTANT("the built-in PDF viewer"),
    VIDEO_PLAYBACK("the built-in video player"),
    IMAGE_SEARCH("name and label image search"),
    IMAGE_ENHANCEMENT("the built-in image tools"),
    BACKGROUND_REMOVAL("the built-in portrait cutout"),
    VOICE_SEARCH("the system speech recognizer"),
}
