/*
 * Extends um4 with a mutable time value and a resetTimeout method.
 */
package unnamed

interface TimeoutTimer : um4 {
    var time: Long
    fun resetTimeout(initialTimeout: Long)
}
