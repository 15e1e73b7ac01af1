/*
 * Lazy value that may run its initializer on several threads at once but keeps only the first
 * result stored by compare-and-set. Every caller then receives that value, and the initializer is
 * dropped once a result is stored.
 */
package unnamed

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

internal class SafePublicationLazy<out T>(initializer: () -> T) : Lazy<T>, Serializable {
    @Volatile
    private var initializer: (() -> T)? = initializer

    // Updated through valueUpdater, which finds this field by its name
    @Volatile
    private var c: Any? =
        UninitializedValue

    private val finalValue: Any? =
        UninitializedValue

    override val value: T
        get() {
            // The volatile field is read first as a fast path
            c.let {
                if (it !== UninitializedValue) return it as T
            }

            // Copied to a local because another thread may clear the field between the check and
            // the call.
            val initializerValue = initializer
            if (initializerValue != null) {
                val newValue = initializerValue()
                if (valueUpdater.compareAndSet(this, UninitializedValue, newValue)) {
                    // Clearing the initializer releases it and makes later callers skip computing.
                    initializer = null
                    return newValue
                }
            }

            // Another thread stored its value first
            return c as T
        }

    override fun isInitialized(): Boolean =
        c !== UninitializedValue

    override fun toString(): String =
        if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    companion object {
        /**
         * The updater finds the field by the exact name "c", so renaming that field breaks it.
         */
        private val valueUpdater =
            AtomicReferenceFieldUpdater.newUpdater(SafePublicationLazy::class.java, Any::class.java, "c")
    }
}
