package unnamed

/** Availability of a feature and the text shown for it; device-gated features are checked when installed. */
data class AvailabilityInfo(val status: Availability, val message: String) {
    val isReady: Boolean get() = status == Availability.AVAILABLE || status == Availability.DEVICE_GATED
}
