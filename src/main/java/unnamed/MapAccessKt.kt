package unnamed

/**
 * Returns the value corresponding to the given [key] of a [Map], or throws a [NoSuchElementException]
 * if [key] is not in it.
 */
internal fun <K, V> Map<K, V>.getOrFail(key: K): V {
  // Maps with a default return the default instead of throwing.
  if (this is MapWithDefault) return getOrImplicitDefault(key)

  val value = get(key)
  // A stored null still counts as present.
  if (value == null && key !in this) {
    throw NoSuchElementException("Key $key is missing in the map.")
  }
  @Suppress("UNCHECKED_CAST")
  return value as V
}
