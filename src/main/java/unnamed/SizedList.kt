package unnamed

/**
 * Mutable list whose subclasses supply [size] and [removeAt].
 */
abstract class SizedList<E> : java.util.AbstractList<E>(), MutableList<E> {
    /**
     * java.util.AbstractList leaves get abstract too, so subclasses supply get as well.
     */
    abstract override val size: Int

    abstract override fun removeAt(index: Int): E
}
