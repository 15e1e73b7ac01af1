/*
 * Creates StateHolder instances that carry this factory's policy and whether the initial value is
 * null.
 */
package unnamed

internal class PolicyStateFactory<T : Any?>(
    val policy: StatePolicy<T>,
    defaultFactory: () -> T
) : StateFactoryBase<T>(defaultFactory) {
    override fun createState(value: T): StateHolder<T> =
        StateHolder(this, value, value == null, policy, null, null, true)
}
