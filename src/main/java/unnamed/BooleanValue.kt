/*
 * Wraps a fixed Boolean as a State whose value never changes.
 */
package unnamed

internal class BooleanValue(value: Boolean) : State<Boolean> {
    override val value: Boolean = value
}
