/*
 * Builds PersistentMapSegments over the builder with eight fresh KeyMapSegment instances.
 */
package unnamed

class SegmentedPersistentMap<K, V>(
    builder: PersistentMapBuilder<K, V>,
) : PersistentMapSegments<K, V, K>(
    builder,
    Array<MapSegment<K, V, K>>(8) { KeyMapSegment<K, V>() },
)
