package unnamed

/** Answer of a device or storage check; reason says why a refused install can't go ahead. */
data class GateResult(val allowed: Boolean, val reason: String? = null)
