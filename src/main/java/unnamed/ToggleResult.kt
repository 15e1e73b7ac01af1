package unnamed

data class ToggleResult(val success: Boolean, val message: String)
