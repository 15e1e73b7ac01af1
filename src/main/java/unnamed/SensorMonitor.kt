/*
 * Describes, and streams readings from, the device's default sensor of a given type. describe
 * looks up the sensor through the system SensorManager and pairs its hardware fields with fixed
 * unit, axis-label and hint text chosen by type. readings wraps a listener registration in a
 * callbackFlow that unregisters when collection stops. When the service or the sensor is absent,
 * describe returns null and readings yields a flow that completes at once. toAccuracy is shared
 * with ReadingListener, which turns each event into a SensorReading.
 */
package unnamed

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class SensorMonitor(context: Context) {
    /**
     * Keeping the application context instead of the one passed in means this object cannot keep
     * an Activity alive.
     */
    val appContext: Context = context.applicationContext

    /**
     * The as? cast yields null if the service is missing or of another type, and callers treat
     * that as no sensor.
     */
    private fun getSensorManager(): SensorManager? =
        appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    /**
     * Types not listed, including the uncalibrated variants, get an empty list. The three
     * rotation-vector types get a fourth label for the scalar component.
     */
    private fun axisLabels(sensorType: Int): List<String> = when (sensorType) {
        Sensor.TYPE_ACCELEROMETER,
        Sensor.TYPE_MAGNETIC_FIELD,
            -> listOf("X (side to side)", "Y (up and down)", "Z (front to back)")

        Sensor.TYPE_GRAVITY,
        Sensor.TYPE_LINEAR_ACCELERATION,
            -> listOf("X (side to side)", "Y (up and down)", "Z (front to back)")

        Sensor.TYPE_GYROSCOPE,
            -> listOf("X (side to side)", "Y (up and down)", "Z (front to back)")

        Sensor.TYPE_ROTATION_VECTOR,
        Sensor.TYPE_GAME_ROTATION_VECTOR,
        Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
            -> listOf("X", "Y", "Z", "Scalar")

        else -> emptyList()
    }

    /**
     * Unitless types and unknown types both map to an empty string, so this value alone cannot
     * tell them apart.
     */
    private fun unitFor(sensorType: Int): String = when (sensorType) {
        Sensor.TYPE_ACCELEROMETER,
        Sensor.TYPE_ACCELEROMETER_UNCALIBRATED,
        Sensor.TYPE_LINEAR_ACCELERATION,
        Sensor.TYPE_GRAVITY,
            -> "m/s²"

        Sensor.TYPE_GYROSCOPE,
        Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> "rad/s"

        Sensor.TYPE_MAGNETIC_FIELD,
        Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
            -> "µT"

        Sensor.TYPE_LIGHT -> "lx"
        Sensor.TYPE_PROXIMITY -> "cm"
        Sensor.TYPE_PRESSURE -> "hPa"
        Sensor.TYPE_AMBIENT_TEMPERATURE -> "°C"
        Sensor.TYPE_RELATIVE_HUMIDITY -> "%"
        Sensor.TYPE_STEP_COUNTER -> "steps"
        Sensor.TYPE_ROTATION_VECTOR,
        Sensor.TYPE_GAME_ROTATION_VECTOR,
        Sensor.TYPE_STEP_DETECTOR,
            -> ""

        else -> ""
    }

    /**
     * Null means there is no hint. Temperature and humidity are listed by name but get the same
     * null as unknown types.
     */
    private fun hintFor(sensorType: Int): String? = when (sensorType) {
        Sensor.TYPE_MAGNETIC_FIELD,
        Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
            -> "Turn your phone slowly in a circle, or hold something metal near it."

        Sensor.TYPE_ACCELEROMETER,
        Sensor.TYPE_ACCELEROMETER_UNCALIBRATED,
        Sensor.TYPE_LINEAR_ACCELERATION,
        Sensor.TYPE_GRAVITY,
            -> "Tilt and move your phone. The numbers should change as you do."

        Sensor.TYPE_GYROSCOPE,
        Sensor.TYPE_GYROSCOPE_UNCALIBRATED,
            -> "Rotate your phone. The numbers should move while you turn it and settle back near zero when you stop."

        Sensor.TYPE_ROTATION_VECTOR,
        Sensor.TYPE_GAME_ROTATION_VECTOR,
        Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
            -> "Tilt and turn your phone."

        Sensor.TYPE_LIGHT -> "Cover the top of your screen with your hand, then uncover it."
        Sensor.TYPE_PROXIMITY -> "Hold your hand over the top of the screen, near the earpiece."
        Sensor.TYPE_PRESSURE -> "This changes slowly with the weather and with height above sea level."
        Sensor.TYPE_STEP_COUNTER,
        Sensor.TYPE_STEP_DETECTOR,
            -> "Walk a few steps holding your phone."

        Sensor.TYPE_SIGNIFICANT_MOTION -> "This one only reports after sustained movement, such as walking, so it may show nothing while you are sitting still."
        Sensor.TYPE_HEART_RATE -> "Hold your finger on the heart-rate sensor on the back."
        Sensor.TYPE_AMBIENT_TEMPERATURE -> null
        Sensor.TYPE_RELATIVE_HUMIDITY -> null
        else -> null
    }

    /**
     * Returns null when either the sensor service or a default sensor of this type is missing. A
     * null vendor becomes an empty string.
     */
    fun describe(sensorType: Int): SensorInfo? {
        val manager = getSensorManager() ?: return null
        val sensor = manager.getDefaultSensor(sensorType) ?: return null
        return SensorInfo(
            name = sensor.name,
            vendor = sensor.vendor ?: "",
            unit = unitFor(sensorType),
            axisLabels = axisLabels(sensorType),
            maximumRange = sensor.maximumRange,
            resolution = sensor.resolution,
            hint = hintFor(sensorType),
        )
    }

    /**
     * This is a cold flow: each collection registers its own listener, and the awaitClose block
     * unregisters it when collection ends or is cancelled.
     */
    fun readings(sensorType: Int): Flow<SensorReading> =
        callbackFlow {
            val manager = getSensorManager()
            val sensor = manager?.getDefaultSensor(sensorType)
            // Closing without a cause makes collection finish with no items instead of failing.
            if (manager == null || sensor == null) {
                close()
                // Returning before awaitClose does not trigger callbackFlow's missing-awaitClose
                // error, because the channel is already closed and no listener needs cleanup.
                return@callbackFlow
            }
            val listener = ReadingListener(this, this@SensorMonitor)
            // No Handler is passed, so events are delivered on the main thread at the
            // SENSOR_DELAY_UI rate.
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
            awaitClose { manager.unregisterListener(listener) }
        }

    /**
     * Status values other than these four, such as SENSOR_STATUS_NO_CONTACT, map to UNKNOWN.
     */
    internal fun toAccuracy(value: Int): Accuracy = when (value) {
        SensorManager.SENSOR_STATUS_UNRELIABLE -> Accuracy.UNRELIABLE
        SensorManager.SENSOR_STATUS_ACCURACY_LOW -> Accuracy.LOW
        SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> Accuracy.MEDIUM
        SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> Accuracy.HIGH
        else -> Accuracy.UNKNOWN
    }
}
