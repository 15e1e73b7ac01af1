/*
 * Schedules HTTP calls under two limits: maxRequests running async calls in total, and
 * maxRequestsPerHost per call's host counter. Waiting async calls sit in readyAsyncCalls.
 * promoteCalls moves eligible ones into runningAsyncCalls under the lock and starts them on the
 * executor outside it. finished removes a completed call, promotes more, and runs idleCallback
 * once nothing is running.
 */
package unnamed

import okhttp3.Call

import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class Dispatcher {
    var idleCallback: Runnable? = null
    /**
     * Null until getOrCreateExecutor first builds it.
     */
    var executorService: ExecutorService? = null
    var maxRequests: Int = 64
    var maxRequestsPerHost: Int = 5

    val readyAsyncCalls = ArrayDeque<Call.AsyncCall>()
    val runningAsyncCalls = ArrayDeque<Call.AsyncCall>()
    val runningSyncCalls = ArrayDeque<Call>()

    @Synchronized
    fun enqueue(call: Call) {
        runningSyncCalls.add(call)
    }

    @Synchronized
    fun getOrCreateExecutor(): ExecutorService {
        if (executorService == null) {
            // No core threads, no thread cap and a 60 second keep-alive; the SynchronousQueue
            // hands each task straight to a thread, so tasks never wait in a queue and idle
            // threads exit after a minute.
            executorService = ThreadPoolExecutor(
                0, Int.MAX_VALUE, 60, TimeUnit.SECONDS,
                SynchronousQueue(), HttpUtils.threadFactory(HttpUtils.clientName + " Dispatcher", false)
            )
        }
        return executorService as ExecutorService
    }

    /**
     * Throws AssertionError if the call is not in the given deque; the idle callback is read under
     * the lock but run outside it.
     */
    fun <T> finished(calls: Deque<T>, call: T) {
        val idleCallback: Runnable?

        synchronized(this) {
            if (!calls.remove(call)) throw AssertionError("Call wasn't in-flight!")
            idleCallback = this.idleCallback
        }

        // The callback runs only when promotion reports zero running calls.
        if (!promoteCalls() && idleCallback != null) {
            idleCallback.run()
        }
    }

    fun finishedAsync(call: Call.AsyncCall) {
        // The per-host count drops before removal, so the following promotion already sees the
        // freed slot.
        call.callsPerHost.decrementAndGet()
        finished(runningAsyncCalls, call)
    }

    fun finishedSync(call: Call) {
        finished(runningSyncCalls, call)
    }

    fun promoteCalls(): Boolean {
        // Starting calls happens outside the lock, so callers must not hold it; with assertions
        // enabled, holding it fails here.
        if (HttpUtils.assertionsEnabled && Thread.holdsLock(this)) {
            ThreadChecks.fail(Thread.currentThread().name, " MUST NOT hold lock on ", this)
            return false
        }

        val executableCalls = mutableListOf<Call.AsyncCall>()

        val isRunning = synchronized(this) {
            val iterator = readyAsyncCalls.iterator()

            while (iterator.hasNext()) {
                val asyncCall = iterator.next()

                // The loop breaks instead of continuing, because once the total cap is reached no
                // further call can start.
                if (runningAsyncCalls.size >= maxRequests) break

                // A call whose host is at its limit stays queued while later calls for other hosts
                // run ahead; with a limit of 5, a call whose counter reads 5 waits and one reading
                // 2 is promoted.
                if (asyncCall.callsPerHost.get() < maxRequestsPerHost) {
                    iterator.remove()
                    asyncCall.callsPerHost.incrementAndGet()
                    executableCalls.add(asyncCall)
                    runningAsyncCalls.add(asyncCall)
                }
            }

            // Counted inside the same lock; runningCallsCount is synchronized on this as well, and
            // the lock is reentrant.
            runningCallsCount() > 0
        }

        // Submitted outside the lock, so executor hand-off does not block other threads using the
        // dispatcher.
        for (call in executableCalls) {
            call.executeOn(getOrCreateExecutor())
        }

        return isRunning
    }

    @Synchronized
    fun runningCallsCount(): Int = runningAsyncCalls.size + runningSyncCalls.size
}
