/*
 * Groups sensor descriptions that pair a numeric sensor type with a name.
 */
package unnamed

interface TestSensorTypes {
    data class TestSensor(val sensorType: Int, val sensorName: String) : TestSensorTypes
}
