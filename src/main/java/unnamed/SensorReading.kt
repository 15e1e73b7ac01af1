package unnamed

/** One sensor event: a copy of its values and its accuracy. */
data class SensorReading(
    val values: List<Float>,
    val accuracy: Accuracy,
)
