/*
 * Drives the automation engine from the application's component graph against Robolectric's
 * external storage directory, creating files with chosen sizes and ages and building rules through
 * small helpers. Tests cover condition matching, dry and real runs with undo, due-rule selection
 * under charging, persistence across a fresh engine instance, the single JobScheduler job, and the
 * job service gated on a recorded purchase. The engine and repositories are read from the shared
 * application component, so rules and tags saved in one step are seen by later steps of the same
 * test. Recorded purchases are cleared after each test so entitlement does not carry over.
 */
package unnamed

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.os.Environment
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.data.automation.AutomationJobService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutomationTest {
    /**
     * Getters rather than stored values, so each access reads the application Robolectric sets up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as FyloApplication
    private val engine get() = app.component.fileSearch
    private lateinit var root: File

    @Before
    fun makeStorage() {
        // The external storage path may not exist yet, so it is created before files are placed in
        // it.
        root = Environment.getExternalStorageDirectory().apply { mkdirs() }
    }

    @After
    fun forgetPurchases() = TestPurchases.clear()

    private fun file(path: String, bytes: Int = 10, ageDays: Int = 0): File =
        File(root, path).apply {
            parentFile?.mkdirs()
            // Every byte is 1; only the length matters to size conditions.
            writeBytes(ByteArray(bytes) { 1 })
            // Age is set by moving the modification time back by whole days: 86,400,000 ms is one
            // day, so ageDays = 90 puts it about 90 days back, and the L suffix keeps the product
            // in Long.
            setLastModified(System.currentTimeMillis() - ageDays * 86_400_000L)
        }

    /**
     * Each call asks newRuleId for the id; matchAll defaults to true and the schedule to
     * Schedule()'s defaults.
     */
    private fun rule(
        source: File,
        action: Action,
        vararg conditions: Condition,
        matchAll: Boolean = true,
        schedule: Schedule = Schedule(),
    ) = AutomationRule(
        id = newRuleId(),
        name = "Test rule",
        source = source.absolutePath,
        conditions = conditions.toList(),
        matchAll = matchAll,
        action = action,
        schedule = schedule,
    )

    @Test
    fun tagRuleTagsOnlyTheMatchingFiles() = runBlocking {
        val inbox = File(root, "Inbox")
        val pdf = file("Inbox/report.pdf")
        val photo = file("Inbox/photo.jpg")
        val tag = app.component.tagRepository.createTag("Work", TagColor.BLUE)!!

        // The extension value is a comma-separated list with spaces; only report.pdf matches, so
        // doneCount is 1 and photo.jpg has no tag entry at all.
        val log = engine.run(rule(inbox, Action(ActionKind.ADD_TAG, template = tag.id), Condition(ConditionKind.EXTENSION, "pdf, docx")), dryRun = false)

        assertEquals(1, log.doneCount)
        val tagged = app.component.tagRepository.snapshot().tagsByPath
        assertEquals(listOf(tag), tagged[pdf.absolutePath])
        assertNull(tagged[photo.absolutePath])
    }

    @Test
    fun moveRuleMovesOldBigFilesAndUndoPutsThemBack() = runBlocking {
        val downloads = File(root, "Download")
        // The three files isolate the two conditions: old.zip is 90 days old and 2 MiB, new.zip is
        // 2 MiB but new, small.zip is old but 10 bytes; with all conditions required, only old.zip
        // passes both the 60-day and 1 MB limits.
        val old = file("Download/old.zip", bytes = 2 * 1_048_576, ageDays = 90)
        val fresh = file("Download/new.zip", bytes = 2 * 1_048_576)
        val small = file("Download/small.zip", bytes = 10, ageDays = 90)
        val archive = File(root, "Archive")
        val moveRule = rule(
            downloads,
            Action(ActionKind.MOVE, archive.absolutePath),
            Condition(ConditionKind.OLDER_THAN_DAYS, "60"),
            Condition(ConditionKind.LARGER_THAN_MB, "1"),
        )

        // A dry run plans the move and touches nothing.
        val preview = engine.run(moveRule, dryRun = true)
        // The dry run still plans one entry, for old.zip, yet the file stays where it was.
        assertEquals(1, preview.entries.size)
        assertTrue(old.exists())

        val log = engine.run(moveRule, dryRun = false)
        assertEquals(1, log.doneCount)
        assertFalse(old.exists())
        assertTrue(fresh.exists() && small.exists())
        // Walking the whole destination tree rather than its top level confirms exactly one file
        // arrived, whatever subfolder the move uses.
        val moved = archive.walk().filter { it.isFile }.toList()
        assertEquals(listOf("old.zip"), moved.map { it.name })

        // Undo is keyed by the log id of the real run, and afterwards old.zip is back in its
        // source folder.
        val undo = engine.undo(log.id)
        assertEquals(AutomationEngine.UndoResult(1, 0), undo)
        assertTrue(old.exists())
    }

    @Test
    fun anyConditionMatchesWhereAllDoesNot() = runBlocking {
        val folder = File(root, "Mixed")
        file("Mixed/notes.txt")
        file("Mixed/holiday.jpg", ageDays = 30)
        val conditions = arrayOf(Condition(ConditionKind.NAME_CONTAINS, "notes"), Condition(ConditionKind.OLDER_THAN_DAYS, "7"))
        // notes.txt is new, and holiday.jpg is 30 days old without notes in its name, so each file
        // meets exactly one condition: requiring all selects nothing, requiring any selects both.
        val all = engine.evaluate(rule(folder, Action(ActionKind.DELETE), *conditions, matchAll = true))
        val any = engine.evaluate(rule(folder, Action(ActionKind.DELETE), *conditions, matchAll = false))
        assertEquals(0, all.operations.size)
        assertEquals(setOf("notes.txt", "holiday.jpg"), any.operations.map { File(it.source).name }.toSet())
        // A missing source folder and a copy with no destination are each reported as a plan
        // status, not thrown.
        assertEquals(PlanStatus.SOURCE_MISSING, engine.evaluate(rule(File(root, "Nowhere"), Action(ActionKind.DELETE))).status)
        assertEquals(PlanStatus.NO_ACTION_TARGET, engine.evaluate(rule(folder, Action(ActionKind.COPY))).status)
    }

    @Test
    fun onlyDueRulesRunAndChargingRulesWaitForTheCharger() = runBlocking {
        val folder = File(root, "Due")
        val doc = file("Due/a.pdf")
        val tag = app.component.tagRepository.createTag("Due", TagColor.GREEN)!!
        val tagIt = Action(ActionKind.ADD_TAG, template = tag.id)
        // The manual rule is not run by runDue here, and the daily one needs charging, so runDue
        // with charging false runs nothing and with charging true runs exactly one rule.
        engine.saveRule(rule(folder, tagIt, schedule = Schedule(ScheduleKind.MANUAL)))
        engine.saveRule(rule(folder, tagIt, schedule = Schedule(ScheduleKind.DAILY, requiresCharging = true)))

        assertEquals(0, engine.runDue(charging = false))
        assertTrue(app.component.tagRepository.snapshot().tagsByPath[doc.absolutePath].isNullOrEmpty())
        assertEquals(1, engine.runDue(charging = true))
        assertEquals(listOf(tag), app.component.tagRepository.snapshot().tagsByPath[doc.absolutePath])
        // Just run, so a daily rule is not due again.
        assertEquals(0, engine.runDue(charging = true))
    }

    @Test
    fun schedulerKeepsOneJobAtTheMostFrequentSchedule() {
        val context: Context = app
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        val folder = File(root, "Sched")
        val daily = rule(folder, Action(ActionKind.DELETE), schedule = Schedule(ScheduleKind.DAILY, requiresCharging = true))
        val hourly = rule(folder, Action(ActionKind.DELETE), schedule = Schedule(ScheduleKind.HOURLY))

        // With an hourly rule present, the one job takes the hourly interval, 60 × 60,000 ms, and
        // drops the charging requirement even though the daily rule asks for it; with only the
        // daily rule left, charging is required.
        AutomationScheduler.reschedule(context, listOf(daily, hourly))
        val job = scheduler.getPendingJob(AutomationScheduler.JOB_ID)!!
        assertEquals(60 * 60_000L, job.intervalMillis)
        assertFalse(job.isRequireCharging)
        assertEquals(AutomationJobService::class.java.name, job.service.className)

        AutomationScheduler.reschedule(context, listOf(daily))
        assertTrue(scheduler.getPendingJob(AutomationScheduler.JOB_ID)!!.isRequireCharging)

        // A disabled rule and a rule back on the default Schedule leave nothing to schedule, so
        // the pending job is cancelled.
        AutomationScheduler.reschedule(context, listOf(daily.copy(enabled = false), hourly.copy(schedule = Schedule())))
        assertNull(scheduler.getPendingJob(AutomationScheduler.JOB_ID))
    }

    @Test
    fun rulesAreStoredAndReadBackAfterARestart() {
        val saved = rule(File(root, "Camera"), Action(ActionKind.RENAME, template = "{date} {time}"), Condition(ConditionKind.CATEGORY, "IMAGE"))
        engine.saveRule(saved)
        // A second engine built over the same storage and collaborators stands in for an app
        // restart; the saved rule must read back equal to the original.
        val restarted = AutomationEngine(
            app, app.component.storage, app.component.mediaStoreSync, app.component.recycleBin,
            app.component.archiveExtractor, app.component.tagRepository, app.component.tagRepository,
        )
        assertEquals(saved, restarted.getRule(saved.id))
    }

    @Test
    fun jobServiceRunsDueRulesOnlyWithTheEntitlement() {
        val folder = File(root, "Job")
        val doc = file("Job/a.pdf")
        val tag = runBlocking { app.component.tagRepository.createTag("Job", TagColor.RED)!! }
        engine.saveRule(rule(folder, Action(ActionKind.ADD_TAG, template = tag.id), schedule = Schedule(ScheduleKind.HOURLY)))
        val params = jobParameters()

        val service = Robolectric.buildService(AutomationJobService::class.java).create().get()
        // Without the Pro purchase the service declines the job by returning false.
        assertFalse(service.onStartJob(params))

        // Test code alone may record a purchase; the app then reads Pro from the billing stand-in.
        TestPurchases.record(BillingRepository.PRO_PRODUCT_ID, "test-token")
        // refresh makes billing re-read purchases so the recorded one is seen by the next
        // onStartJob.
        app.component.billing.refresh()
        // True means the work continues in the background, so the test polls for up to ten seconds
        // for the shadow to report the job finished before checking the tag.
        assertTrue(service.onStartJob(params))
        val end = System.currentTimeMillis() + 10_000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(shadowOf(service).isJobFinished)
        assertEquals(listOf(tag), runBlocking { app.component.tagRepository.snapshot() }.tagsByPath[doc.absolutePath])
    }

    /** JobParameters has no public constructor; the platform's own one is called with empty values. */
    private fun jobParameters(): JobParameters {
        // The constructor with the most parameters is chosen; every int, the job id among them,
        // gets JOB_ID, booleans get false, longs 0, and each reference parameter null.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        // The constructor is not public, so access checks are switched off before newInstance.
        constructor.isAccessible = true
        val args = constructor.parameterTypes.map<Class<*>, Any?> { type ->
            when (type) {
                Int::class.javaPrimitiveType -> AutomationScheduler.JOB_ID
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        return constructor.newInstance(*args.toTypedArray<Any?>()) as JobParameters
    }
}
