package unnamed

import kotlin.collections.builders.MapBuilder

// Backed by eight hash segments.
class SegmentedHashMap<K, V>(
    builder: MapBuilder<K, V>,
) : AbstractSegmentedMap<K, V, V>(
    builder,
    Array(8) { HashSegment() },
)
