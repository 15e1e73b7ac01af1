/*
 * Declares a list whose addAll returns a PersistentList and whose mutable builder builds one.
 */
package unnamed

interface PersistentList<out E> : List2<E> {
    fun builder(): Builder<@UnsafeVariance E>

    fun addAll(elements: Collection<@UnsafeVariance E>): PersistentList<E>

    interface Builder<E> : MutableList<E> {
        fun build(): PersistentList<E>
    }
}
