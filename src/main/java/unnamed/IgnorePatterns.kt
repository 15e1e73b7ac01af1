package unnamed

/**
 * The pattern tokens that read a file's date: a rule whose pattern holds one of them names files
 * by the date a photo or video was taken rather than by its modification time.
 */
object IgnorePatterns {
    val patterns: List<String> = listOf("{date}", "{time}", "{year}", "{month}", "{day}")
}
