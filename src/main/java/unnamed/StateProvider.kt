/*
 * Single-method contract that returns a dp2 from provide.
 */
package unnamed

interface StateProvider {
    fun provide(): dp2
}
