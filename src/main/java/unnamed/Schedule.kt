package unnamed

/** When a rule runs by itself; [requiresCharging] holds scheduled runs until the device charges. */
data class Schedule(
    val kind: ScheduleKind = ScheduleKind.MANUAL,
    val requiresCharging: Boolean = false,
    val notify: Boolean = false,
)
