package unnamed

import kotlinx.coroutines.CoroutineDispatcher

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

internal class UndispatchedCoroutine<in T>(
    context: CoroutineContext,
    uCont: Continuation<T>
) : ScopedCoroutine<T>(
    // Add the marker element unless the context already carries it
    if (context[UndispatchedContextMarker] == null) context + UndispatchedContextMarker else context,
    uCont
) {

    @Volatile
    private var threadLocalIsSet = false

    /**
     * Per-thread storage, so only the thread that saved a state can restore it.
     */
    private val threadLocalValues: ThreadLocal<Pair<CoroutineContext, Any?>> = ThreadLocal()

    init {
        // Save the old state of the ThreadLocal during the suspension
        // - to restore the thread context when we're resumed.
        val callerContext = uCont.context
        // Only a caller without a dispatcher needs its thread context saved for afterResume to
        // restore.
        if (callerContext[ContinuationInterceptor] !is CoroutineDispatcher) {
            val oldValue = updateThreadContext(context, null)
            restoreThreadContext(context, oldValue)
            saveThreadLocal(context, oldValue)
        }
    }

    override fun afterResume(state: Any?) {
        // Restores the context saved in init before resuming the caller.
        restoreThreadLocal()
        val result = recoverResult(state, uCont)
        // directly delegate to undelying continuation
        val context = uCont.context
        var undispatchedCompletion: UndispatchedCoroutine<*>? = null
        val oldValue = updateThreadContext(context, null)
        // NO_THREAD_ELEMENTS means the context has no thread elements, so there is no undispatched
        // completion to track.
        if (oldValue !== NO_THREAD_ELEMENTS) {
            undispatchedCompletion = updateUndispatchedCompletion(uCont, context, oldValue)
        }
        try {
            uCont.resumeWith(result)
        } finally {
            // Skip the restore when the completion's saved state was already consumed, so the
            // context is not restored a second time.
            if (undispatchedCompletion == null || undispatchedCompletion.hasValidThreadLocal()) {
                // Restore the thread context changed above
                restoreThreadContext(context, oldValue)
            }
        }
    }

    /**
     * Restores the saved thread context, if any.
     */
    override fun clearThreadState() {
        restoreThreadLocal()
    }

    /**
     * Removes the saved thread state. Returns `false` when a state had been saved
     * and was already cleared, so the caller must not restore the thread context.
     */
    fun hasValidThreadLocal(): Boolean {
        val isSet = threadLocalIsSet
        // hasValuesSet is true when this thread has nothing stored.
        val hasValuesSet = threadLocalValues.get() == null
        // Clears this thread's entry whatever the result.
        threadLocalValues.remove()
        if (isSet && hasValuesSet) {
            return false
        } else {
            return true
        }
    }

    fun restoreThreadLocal() {
        // The entry is removed after use, so one save restores at most once. The flag itself stays
        // set.
        if (threadLocalIsSet) {
            val value = threadLocalValues.get()
            if (value != null) {
                restoreThreadContext(value.first, value.second)
            }
            threadLocalValues.remove()
        }
    }

    fun saveThreadLocal(context: CoroutineContext, oldValue: Any?) {
        threadLocalIsSet = true
        threadLocalValues.set(context to oldValue)
    }
}
