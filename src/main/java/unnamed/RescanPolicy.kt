package unnamed

/** What the local scanner does when the user picks a file version it already scanned. */
enum class RescanPolicy(val label: String) {
    EVERY_SELECTION("Every time"),
    CHANGED_ONLY("Changed only"),
    DAILY_WHILE_OPEN("Daily"),
}
