package unnamed

/** Hardware fields of one sensor, with the unit, axis labels and test hint SensorMonitor pairs them with. */
data class SensorInfo(
    val name: String,
    val vendor: String,
    val unit: String,
    val axisLabels: List<String>,
    val maximumRange: Float,
    val resolution: Float,
    val hint: String?,
) {
    /** Name and vendor on one line; blank parts are left out. */
    val details: String get() = listOf(name, vendor).filter { it.isNotBlank() }.joinToString(" · ")
}
