/*
 * Pairs a name with any value, which may be null, and compares elements by both fields.
 */
package unnamed

data class ValueElement(val name: String, val value: Any?)
