package unnamed

internal class ValueIterator<K : Any, V : Any> :
  ArrayBackedIterator<K, V, V>() {
  override fun next(): V {
    checkForComodification(expectedCount)
    // Keys and values alternate in the buffer; the value follows its key.
    offset += 2
    return backingArray[offset - 1] as V
  }
}
