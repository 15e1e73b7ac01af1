package unnamed

/** The kinds of manifest components, in the order the inspector lists them. */
enum class ComponentKind(val label: String) {
    ACTIVITY("Activity"),
    SERVICE("Service"),
    RECEIVER("Receiver"),
    PROVIDER("Provider"),
}
