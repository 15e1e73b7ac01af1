/*
 * Open holder of a mutable, initially empty map from names to Int indices.
 */
package unnamed

open class NameIndexMap {
	val indices: MutableMap<String, Int> = HashMap()
}
