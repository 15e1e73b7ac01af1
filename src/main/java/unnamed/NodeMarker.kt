package unnamed

/**
 * Marker interface that adds no members to [KeyHandler].
 */
interface NodeMarker : KeyHandler
