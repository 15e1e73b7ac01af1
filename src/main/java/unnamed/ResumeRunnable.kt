package unnamed

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher

/*
 * Resumes the continuation on the current thread without dispatching it again.
 */
class ResumeRunnable(
    private val dispatcher: CoroutineDispatcher,
    private val continuation: CancellableContinuation<Unit>,
) : Runnable {

    override fun run() {
        // resumeUndispatched is a member extension of CancellableContinuation, so
        // with(continuation) is needed to call it. The coroutine resumes on whatever thread runs
        // this.
        with(continuation) { dispatcher.resumeUndispatched(Unit) }
    }
}
