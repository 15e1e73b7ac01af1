package unnamed

import androidx.annotation.StringRes

/** The tabs of the device info screen, in the order they are shown. */
enum class DeviceTab(@StringRes val titleRes: Int) {
    DEVICE(R.string.device_info_tab_device),
    SYSTEM(R.string.device_info_tab_system),
    MEMORY(R.string.device_info_tab_memory),
    SENSORS(R.string.device_info_tab_sensors),
}
