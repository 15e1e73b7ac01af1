/*
 * Wraps state.b().a(0.0f) as fv2; the constant comparison always yields 0.0f.
 */
package unnamed

class ContainerColorProvider(
    val state: q0i
) : () -> fv2 {
    fun containerColor(): Long {
        state.g()
        return state.b().a(if (0.0f > 0.01f) 1.0f else 0.0f)
    }

    override fun invoke(): fv2 = fv2.g(containerColor())
}
