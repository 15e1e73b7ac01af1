/*
 * Ties image loading for one View to its attach state by holding the current ViewJob, the active
 * RequestDelegate and a flag that is set when a request restarts on attach. trackJob reuses the
 * existing ViewJob only on the main thread right after such a restart; otherwise it creates a new
 * one.
 */
package unnamed

import coil3.request.ImageResult
import coil3.request.RequestDelegate

import android.view.View
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ViewRequestManager(
    private val view: View,
) : View.OnAttachStateChangeListener {
    private var target: ViewJob? = null

    private var job: Job? = null

    private var request: RequestDelegate? = null

    private var isAttached = false

    @Synchronized
    fun dispose() {
        job?.cancel()

        job =
            GlobalScope.launch(Dispatchers.Main.immediate) {
                replaceRequest(null)
            }
        target = null
    }

    @Synchronized
    fun trackJob(job: Deferred<ImageResult>): ViewJob {
        val target = target
        // Clearing the flag means only the first job after a restart reuses the target.
        if (target != null && Threads.isMainThread() && isAttached) {
            isAttached = false
            target.setJob(job)
            return target
        }

        this.job?.cancel()
        this.job = null

        val newTarget = ViewJob(view, job)
        this.target = newTarget

        return newTarget
    }

    fun replaceRequest(request: RequestDelegate?) {
        this.request?.dispose()
        this.request = request
    }

    override fun onViewAttachedToWindow(v: View) {
        val request = request ?: return
        isAttached = true
        request.restart()
    }

    override fun onViewDetachedFromWindow(v: View) {
        // The reference is kept, so a later attach can restart the same request.
        request?.dispose()
    }
}
