package unnamed

/** A media collection; code is its one-letter container id. */
enum class MediaKind(val code: Char) {
    VIDEO('V'),
    AUDIO('A'),
    IMAGE('I');

    companion object {
        fun fromCode(code: Char): MediaKind? = entries.firstOrNull { it.code == code }

        fun all(): List<MediaKind> = entries
    }
}
