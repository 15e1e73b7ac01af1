/*
 * Runs due automation work for the platform job scheduler on an IO coroutine, only when the
 * billing client reports entitlement, and tells the engine whether the device is charging so it
 * may do extra work.
 */
package com.elmedor.fylofilemanager.data.automation

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.BatteryManager
import com.elmedor.fylofilemanager.FyloApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Battery-aware platform scheduler. */
class AutomationJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val container = (application as FyloApplication).component
        // Returning false tells the scheduler no work is pending, so unentitled runs never call
        // jobFinished.
        if (!container.billingClient.isEntitled().value) return false
        val engine = container.fileSearch
        val manager = getSystemService(BATTERY_SERVICE) as? BatteryManager
        val extraWork = manager?.isCharging == true
        job = scope.launch {
            try {
                engine.runDue(extraWork)
            } finally {
                // Being in finally, completion is reported even when runDue throws or is
                // cancelled, and false asks for no reschedule.
                jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        job?.cancel()
        return false
    }
}
