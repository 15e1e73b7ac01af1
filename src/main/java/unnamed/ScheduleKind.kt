package unnamed

enum class ScheduleKind {
    MANUAL,
    NEW_FILES,
    HOURLY,
    TWICE_DAILY,
    DAILY,
    WEEKLY,
    MONTHLY,
}
