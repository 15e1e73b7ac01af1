package unnamed

/** A sensor event's accuracy, mapped from SensorManager's status values by SensorMonitor.toAccuracy. */
enum class Accuracy { UNRELIABLE, LOW, MEDIUM, HIGH, UNKNOWN }
