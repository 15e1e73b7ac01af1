package unnamed

/**
 * Returns null for every valid index; out-of-range indexes throw from List.get.
 */
internal class NullItemKeyProvider(items:List<*>):Function1<Int,Any?>{
  private val items: List<*> = items

  override operator fun invoke(index: Int): Any? {
    // The item is read only for its index check; no value is produced.
    items.get(index)
    return null
  }
}
