package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Coroutine context element that intercepts continuations.
 */
public interface ContinuationInterceptElement : CoroutineContext.Element {
    /**
     * The key that defines *the* context interceptor.
     */
    public companion object Key2 : CoroutineContext.Key<ContinuationInterceptElement>

    /**
     * Returns a wrapper-continuation for the given [continuation] that intercepts all its resumptions.
     */
    public fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    /**
     * Releases a continuation returned by [interceptContinuation]; does nothing by default.
     */
    public fun releaseInterceptedContinuation(continuation: Continuation<*>) {
    }

    /**
     * A polymorphic key matches only if it is a base of this element's key and tryCast accepts
     * this element; any other key matches only the companion Key2.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        if (key is ElementKey<*>) {
            @Suppress("UNCHECKED_CAST")
            return if (key.isSubKey(this.key)) key.tryCast(this) as? E else null
        }
        @Suppress("UNCHECKED_CAST")
        return if (ContinuationInterceptElement == key) this as E else null
    }

    /**
     * Mirrors get: the element is removed under the same key conditions for which get returns it.
     */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        return if (key is ElementKey<*>) {
            if (key.isSubKey(this.key) && key.tryCast(this) != null) EmptyCoroutineContext else this
        } else {
            if (ContinuationInterceptElement == key) EmptyCoroutineContext else this
        }
    }
}
