package unnamed

/**
 * Gives every index a null key; out-of-range indexes still throw.
 */
internal class NullItemKey(items:List<*>):Function1<Int,Any?> {
  private val items: List<*> = items

  override fun invoke(index: Int): Any? {
    // The item is read only for its index check; no value is produced.
    items.get(index)
    return null
  }
}
