package unnamed

/** A feature that needs Pro, checked through ProStatus.check. */
enum class ProFeature(val title: String) {
    WHISPER_SMALL("Whisper Small transcription"),
}
