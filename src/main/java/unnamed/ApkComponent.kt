package unnamed

/** A manifest component of an inspected APK: its kind and class name. */
data class ApkComponent(val type: ComponentKind, val name: String)
