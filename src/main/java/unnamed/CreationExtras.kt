package unnamed

/**
 * Holder of additional information, keyed by [CreationExtras.c].
 */
abstract class CreationExtras {
    /**
     * Implementations may ignore the map and answer from elsewhere, as b does.
     */
    abstract fun <T> a(key: c<T>): T?

    /**
     * Key for the elements of [CreationExtras]
     *
     * This interface has no methods; implementers merely identify the type.
     *
     */
    interface c<T>

    /**
     * This map is public and mutable, and equals and hashCode read it. Mutating an instance that
     * is already held in a hash set breaks lookups.
     */
    @JvmField
    val a: MutableMap<c<*>, Any?> = mutableMapOf()

    fun b(): MutableMap<c<*>, Any?> = a

    /**
     * Returns `true` if the given object is also a [CreationExtras] holding the same extras.
     */
    override fun equals(other: Any?): Boolean {
        // The subclass is not compared, so b equals any holder whose map is empty.
        return (other is CreationExtras) && a == other.a
    }

    /**
     * Returns the hash code value of the extras.
     */
    override fun hashCode(): Int {
        return a.hashCode()
    }

    /**
     * Returns a string representation of this [CreationExtras] instance.
     */
    override fun toString(): String {
        return "CreationExtras(extras=$a)"
    }

    companion object

    /**
     * An implementation of [CreationExtras] that doesn't have any extras
     */
    object b : CreationExtras() {
        /**
         * Always null, whatever the key.
         */
        override fun <T> a(key: c<T>): T? {
            return null
        }
    }
}
