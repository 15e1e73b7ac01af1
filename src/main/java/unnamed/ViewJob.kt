/*
 * Lets one thread swap the job while others read it.
 */
package unnamed

import android.view.View

class ViewJob(
    private val view: View,
    job: nb5<JobResult>,
) : JobProvider {
    @Volatile
    override var job: nb5<JobResult> = job
}
