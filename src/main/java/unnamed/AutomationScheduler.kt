package unnamed

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.elmedor.fylofilemanager.data.automation.AutomationJobService

/**
 * Keeps one periodic platform job for the scheduled rules: it runs as often as the most frequent
 * enabled schedule asks, and is cancelled when no enabled rule has a schedule.
 */
object AutomationScheduler {
    const val JOB_ID = 0x41_75_74_6F

    fun reschedule(context: Context, rules: List<AutomationRule>) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
        val scheduled = rules.filter { it.enabled && it.schedule.kind != ScheduleKind.MANUAL }
        if (scheduled.isEmpty()) {
            scheduler.cancel(JOB_ID)
            return
        }
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, AutomationJobService::class.java))
            .setPeriodic(scheduled.minOf { intervalOf(it.schedule.kind) })
            // Rules that do not need charging still run on battery; the engine holds back the others.
            .setRequiresCharging(scheduled.all { it.schedule.requiresCharging })
            .setPersisted(true)
            .build()
        scheduler.schedule(job)
    }

    /** New files are looked for at the platform's shortest period, 15 minutes. */
    fun intervalOf(kind: ScheduleKind): Long = when (kind) {
        ScheduleKind.MANUAL, ScheduleKind.NEW_FILES -> 15 * MINUTE
        ScheduleKind.HOURLY -> 60 * MINUTE
        ScheduleKind.TWICE_DAILY -> 12 * 60 * MINUTE
        ScheduleKind.DAILY -> 24 * 60 * MINUTE
        ScheduleKind.WEEKLY -> 7 * 24 * 60 * MINUTE
        ScheduleKind.MONTHLY -> 30 * 24 * 60 * MINUTE
    }

    private const val MINUTE = 60_000L
}
