package unnamed

/** What keeps Wi-Fi Direct from working right now. */
enum class BlockerReason { UNSUPPORTED, PERMISSION, WIFI_OFF, LOCATION_OFF }
