package unnamed

/** The AI Lab's performance profile, set through PerformanceProfileSetter. */
enum class LabsPerformanceProfile { BALANCED, HIGH_PERFORMANCE, BATTERY_SAVER }
