package unnamed

/** An inherited placeholder shape (layout or master) and the relationships of its part. */
class ChainEntry(val node: XNode, val relationships: Map<String, Relationship>)
