package unnamed

/**
 * Holder of additional information, keyed by [CreationExtras.Key].
 */
abstract class CreationExtras {
    /**
     * Implementations may ignore the map and answer from elsewhere, as Empty does.
     */
    abstract fun <T> get(key: Key<T>): T?

    /**
     * Key for the elements of [CreationExtras]
     *
     * This interface has no methods; implementers merely identify the type.
     *
     */
    interface Key<T>

    /**
     * This map is public and mutable, and equals and hashCode read it. Mutating an instance that
     * is already held in a hash set breaks lookups.
     */
    @JvmField
    val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    fun extras(): MutableMap<Key<*>, Any?> = map

    /**
     * Returns `true` if the given object is also a [CreationExtras] holding the same extras.
     */
    override fun equals(other: Any?): Boolean {
        // The subclass is not compared, so Empty equals any holder whose map is empty.
        return (other is CreationExtras) && map == other.map
    }

    /**
     * Returns the hash code value of the extras.
     */
    override fun hashCode(): Int {
        return map.hashCode()
    }

    /**
     * Returns a string representation of this [CreationExtras] instance.
     */
    override fun toString(): String {
        return "CreationExtras(extras=$map)"
    }

    companion object

    /**
     * An implementation of [CreationExtras] that doesn't have any extras
     */
    object Empty : CreationExtras() {
        /**
         * Always null, whatever the key.
         */
        override fun <T> get(key: Key<T>): T? {
            return null
        }
    }
}
