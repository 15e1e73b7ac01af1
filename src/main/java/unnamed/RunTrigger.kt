package unnamed

/** What started a run. */
enum class RunTrigger {
    MANUAL,
    SCHEDULE,
}
