package unnamed

/** A [MutableSet] whose size and clearing are delegated to a backing map. */
abstract class MapBackedSet<K, V, E>(val map: dai<K, V>) :
    MutableSet<E> {
  override val size: Int
    get() = map.size

  /**
   * Clearing the set empties the shared backing map as well.
   */
  override fun clear() = map.clear()

  override fun isEmpty(): Boolean = map.isEmpty()

}
