/*
 * Contract for objects that can be started and stopped; no call order is enforced.
 */
package unnamed

interface Controllable {
    fun start()
    fun stop()
}
