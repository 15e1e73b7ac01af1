package unnamed

/**
 * A [Modifier.Element] that exposes a [StateRecord].
 */
internal interface StateHolder : Modifier.Element {
    val stateRecord: StateRecord
}
