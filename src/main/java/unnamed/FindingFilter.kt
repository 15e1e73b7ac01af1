package unnamed

/** Which findings of a scan report the scanner screen lists. */
enum class FindingFilter(val label: String) {
    ALL("All"),
    MEDIUM_AND_HIGH("Medium and high"),
}
