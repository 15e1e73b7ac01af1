/*
 * Formats an Int as unsigned, so -1 in radix 16 yields ffffffff.
 */
package unnamed

internal fun Int.toUnsignedString(radix: Int) =
	toUInt().toString(radix)
