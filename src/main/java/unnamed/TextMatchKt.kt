/*
 * Calls n on the receiver with range 0 to length and returns its result.
 */
package unnamed

fun HighlightedCode.matchesWhole(): Boolean {
    return n(0, length)
}
