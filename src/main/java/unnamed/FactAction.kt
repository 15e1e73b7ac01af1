package unnamed

/** What tapping a device info fact does beyond copying it. */
sealed interface FactAction {
    /** Opens the live test sheet for one sensor type. */
    data class TestSensor(val sensorType: Int, val name: String) : FactAction
}
