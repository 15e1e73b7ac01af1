/*
 * Reads a CompositionLocal value for a modifier node, after first checking that the node is
 * attached.
 */
package unnamed

public fun <T> z84.readCompositionLocal(local: x84<T>): T {
    if (!s().D2()) fv9.b("Cannot read CompositionLocal because the Modifier node is not currently attached.")
    return ec5.q(this).S().a(local)
}
