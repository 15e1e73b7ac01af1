package unnamed

/** A boolean flag stored in an atomic integer cell (`1` for true, `0` for false). */
@JvmInline
value class AtomicBool(private val wrapped: AtomicIntCell) {
    constructor(value: Boolean) : this(AtomicIntCell(if (value) 1 else 0))

    /**
     * Any nonzero value reads as true, though only 0 or 1 are ever written here.
     */
    fun get(): Boolean = wrapped.get() != 0

    /** Stores [newValue] only if the current value is `true`. */
    fun compareAndSet(newValue: Boolean): Boolean = wrapped.compareAndSet(1, if (newValue) 1 else 0)

    fun set(value: Boolean) = wrapped.set(if (value) 1 else 0)
}
