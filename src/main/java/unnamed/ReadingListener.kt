/*
 * Bridges sensor callbacks into a flow by copying each event's values into a SensorReading, with
 * accuracy mapped by SensorMonitor.toAccuracy, and offering it to the producer channel.
 */
package unnamed

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import kotlinx.coroutines.channels.ProducerScope

class ReadingListener(
    private val producer: ProducerScope<SensorReading>,
    private val monitor: SensorMonitor,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val reading: SensorReading =
            SensorReading(
                values = event.values.toList(),
                accuracy = monitor.toAccuracy(event.accuracy),
            )
        // trySend never suspends. A reading the channel cannot accept is dropped, and the result
        // is ignored.
        producer.trySend(reading)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
