/*
 * Accepts named attributes as single values or value lists, and adds or removes whole Headers
 * sets.
 */
package unnamed

import io.ktor.http.Headers

interface AttributeSink {
  fun setAttribute(name: String, value: String?)
  fun setAttributeValues(name: String, values: Iterable<String>?)
  fun addStringValues(stringValues: Headers)
  fun removeStringValues(stringValues: Headers)
}
