package unnamed

import android.app.ActivityManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the facts the device info screen shows, one tab at a time, and the full text report. */
class DeviceInfoRepository(context: Context) {
    private val appContext = context.applicationContext

    suspend fun loadSections(tab: DeviceTab): List<InfoSection> = withContext(Dispatchers.IO) {
        when (tab) {
            DeviceTab.DEVICE -> deviceSections()
            DeviceTab.SYSTEM -> systemSections()
            DeviceTab.MEMORY -> memorySections()
            DeviceTab.SENSORS -> sensorSections()
        }
    }

    /** Every tab as plain text, "Label: value" a line under each section title. */
    suspend fun buildReport(): String {
        val out = StringBuilder()
        for (tab in DeviceTab.entries) {
            for (section in loadSections(tab)) {
                out.append("== ").append(section.title).append(" ==\n")
                section.facts.forEach { out.append(it.label).append(": ").append(it.value).append('\n') }
                section.note?.let { out.append(it).append('\n') }
                out.append('\n')
            }
        }
        return out.toString().trimEnd()
    }

    private fun deviceSections(): List<InfoSection> = listOf(
        InfoSection(
            "Device",
            listOf(
                InfoFact("Model", Build.MODEL.orEmpty()),
                InfoFact("Manufacturer", Build.MANUFACTURER.orEmpty()),
                InfoFact("Brand", Build.BRAND.orEmpty()),
                InfoFact("Device", Build.DEVICE.orEmpty()),
                InfoFact("Board", Build.BOARD.orEmpty()),
                InfoFact("Hardware", Build.HARDWARE.orEmpty()),
            ),
        ),
        InfoSection(
            "Processor",
            listOf(
                InfoFact("Cores", Runtime.getRuntime().availableProcessors().toString()),
                InfoFact("Supported ABIs", Build.SUPPORTED_ABIS.joinToString(", ")),
            ),
        ),
    )

    private fun systemSections(): List<InfoSection> {
        val root = RootDetector(appContext).scan()
        return listOf(
            InfoSection(
                "Android",
                listOf(
                    InfoFact("Version", Build.VERSION.RELEASE.orEmpty()),
                    InfoFact("API level", Build.VERSION.SDK_INT.toString()),
                    InfoFact("Security patch", Build.VERSION.SECURITY_PATCH.orEmpty()),
                    InfoFact("Build", Build.DISPLAY.orEmpty()),
                    InfoFact("Build type", Build.TYPE.orEmpty()),
                    InfoFact("Kernel", System.getProperty("os.version").orEmpty()),
                ),
            ),
            InfoSection(
                "Root",
                listOf(InfoFact("Root", root.confidence.name.lowercase().replaceFirstChar { it.uppercase() })) +
                    root.findings.map { InfoFact(it.category, it.detail) },
            ),
        )
    }

    private fun memorySections(): List<InfoSection> {
        val memory = ActivityManager.MemoryInfo()
        (appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(memory)
        val data = runCatching { StatFs(Environment.getDataDirectory().path) }.getOrNull()
        fun size(bytes: Long) = Formatter.formatShortFileSize(appContext, bytes)
        return listOf(
            InfoSection(
                "Memory",
                listOf(
                    InfoFact("Total RAM", size(memory.totalMem)),
                    InfoFact("Available RAM", size(memory.availMem)),
                ),
            ),
            InfoSection(
                "Storage",
                listOfNotNull(
                    data?.let { InfoFact("Internal total", size(it.totalBytes)) },
                    data?.let { InfoFact("Internal free", size(it.availableBytes)) },
                ),
            ),
        )
    }

    private fun sensorSections(): List<InfoSection> {
        val manager = appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensors = manager?.getSensorList(Sensor.TYPE_ALL).orEmpty()
        // One row a sensor type: the default sensor of each type is the one the test sheet reads.
        val facts = sensors.distinctBy { it.type }.map { sensor ->
            val name: String = sensor.name ?: "Sensor ${sensor.type}"
            InfoFact(name, sensor.vendor ?: "", FactAction.TestSensor(sensor.type, name))
        }
        return listOf(
            InfoSection("Sensors", facts, note = if (facts.isEmpty()) "No sensors reported." else "Tap a sensor to test it."),
        )
    }
}
