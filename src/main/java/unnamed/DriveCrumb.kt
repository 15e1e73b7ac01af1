package unnamed

/** One folder of the Drive browser's path: its Drive id and the label shown for it. */
data class DriveCrumb(val id: String, val label: String)
