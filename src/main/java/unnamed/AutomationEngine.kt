/*
 * Turns user-defined automation rules into file operations on shared storage, with a dry-run
 * option and a per-run log that can later be undone. Rules and logs are held in StateFlows and
 * mirrored to JSON files under the app's private automation folder, with every disk write guarded
 * by the io lock. run and undo share one Mutex, so only one of them touches files at a time. A run
 * evaluates the rule into a plan through planRule, performs each operation through
 * copy-then-rename helpers that never overwrite, records one entry per operation, then refreshes
 * the media index and the affected folders once. undo walks a log's successful entries newest
 * first, re-checks each one against the disk before reversing it, prunes folders the run left
 * empty and stamps the log as undone.
 */
package unnamed

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import androidx.exifinterface.media.ExifInterface
import com.elmedor.fylofilemanager.data.fileops.ArchiveExtractor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Evaluates automation rules into plans, executes them, keeps a log per run
 * and can undo a past run entry by entry.
 */
class AutomationEngine(
    context: Context,
    private val storage: StorageRepository,
    private val mediaStore: MediaStoreSync,
    private val recycleBin: RecycleBin,
    internal val archiveExtractor: ArchiveExtractor,
    internal val tags: TagRepository,
    private val paths: FileChangeListener,
) {
    /**
     * The application context is kept instead of the one passed in, so the engine never holds on
     * to a shorter-lived context.
     */
    private val context = context.applicationContext
    /**
     * All persisted state lives under filesDir/automation: one rules.json, plus one JSON file per
     * run log in the logs subfolder.
     */
    private val dir = File(this.context.filesDir, "automation")
    private val rulesFile = File(dir, "rules.json")
    private val logsDir = File(dir, "logs")

    /** One run or undo at a time. */
    private val mutex = Mutex()
    /**
     * Plain monitor used with synchronized around every write to the rules file and the logs
     * folder. Unlike mutex, it can be taken from the non-suspending calls such as clearLogs and
     * deleteLog.
     */
    private val io = Any()

    /**
     * Property initializers run in declaration order, so rulesFile and logsDir must stay declared
     * above these loads.
     */
    private val _rules = MutableStateFlow(loadRules())
    val rules: StateFlow<List<AutomationRule>> = _rules.asStateFlow()

    private val _logs = MutableStateFlow(loadLogs())
    val logs: StateFlow<List<RunLog>> = _logs.asStateFlow()

    /**
     * Holds the id of the rule whose run is in progress and null otherwise; runLocked sets it and
     * clears it.
     */
    private val _runningRuleId = MutableStateFlow<String?>(null)
    val runningRuleId: StateFlow<String?> = _runningRuleId.asStateFlow()

    /**
     * If the logs folder is missing, listFiles returns null and nothing is deleted. The flow is
     * emptied either way.
     */
    fun clearLogs() {
        synchronized(io) {
            logsDir.listFiles()?.forEach { it.delete() }
        }
        _logs.value = emptyList()
    }

    // ---------------------------------------------------------------------
    // Rules — persisted immediately
    // ---------------------------------------------------------------------

    fun getRule(id: String): AutomationRule? = _rules.value.firstOrNull { it.id == id }

    /**
     * Upsert: a rule with an existing id replaces it in place, keeping list order, and a new id is
     * appended. update may retry the lambda under contention, so it must stay free of side
     * effects; saving and rescheduling happen after it.
     */
    fun saveRule(rule: AutomationRule) {
        _rules.update { old ->
            val index = old.indexOfFirst { it.id == rule.id }
            if (index >= 0) old.toMutableList().also { it[index] = rule } else old + rule
        }
        saveRules()
        AutomationScheduler.reschedule(context, _rules.value)
    }

    /**
     * An unknown id leaves the list unchanged, but the file is still rewritten and the scheduler
     * still rescheduled.
     */
    fun deleteRule(id: String) {
        _rules.update { old -> old.filterNot { it.id == id } }
        saveRules()
        AutomationScheduler.reschedule(context, _rules.value)
    }

    /**
     * An unknown id is ignored. Otherwise the change goes through saveRule, so it is persisted and
     * rescheduled like any edit.
     */
    fun setRuleEnabled(id: String, enabled: Boolean) {
        val rule = getRule(id) ?: return
        saveRule(rule.copy(enabled = enabled))
    }

    /**
     * A missing log file only makes delete return false. The entry is still dropped from the flow.
     */
    fun deleteLog(id: String) {
        synchronized(io) { File(logsDir, "$id.json").delete() }
        _logs.update { old -> old.filterNot { it.id == id } }
    }

    // ---------------------------------------------------------------------
    // Evaluation — walks the source folder and returns the plan without
    // touching a file. This is what the dry-run shows.
    // ---------------------------------------------------------------------

    /**
     * @param onlyNewerThan 0 = no cutoff. Scheduled copy/extract rules pass
     *  the rule's last run time.
     */
    suspend fun evaluate(rule: AutomationRule, onlyNewerThan: Long = 0L): RulePlan = withContext(Dispatchers.IO) {
        // Planning walks folders, so it runs on the IO dispatcher. The cutoff is passed to
        // planRule unchanged.
        planRule(rule, onlyNewerThan)
    }

    /**
     * A rule with no conditions matches every file. The lazy sequence lets all and any stop at the
     * first deciding condition; with matchAll, a failing first condition means the later ones are
     * never evaluated.
     */
    internal fun matchesRule(
        rule: AutomationRule,
        file: File,
        now: Long,
        tags: Map<String, List<Tag>>,
    ): Boolean {
        if (rule.conditions.isEmpty()) return true
        val hits = rule.conditions.asSequence().map { condition -> matchesCondition(condition, file, now, tags) }
        return if (rule.matchAll) hits.all { it } else hits.any { it }
    }

    /**
     * The value is trimmed once. An unparseable number, an unknown category name or an invalid
     * regex all yield false rather than throwing.
     */
    private fun matchesCondition(
        condition: Condition,
        file: File,
        now: Long,
        tags: Map<String, List<Tag>>,
    ): Boolean {
        val value = condition.value.trim()
        return when (condition.kind) {
            // Extensions are an allow-list: "pdf, docx, txt" matches any of them.
            ConditionKind.EXTENSION -> {
                // Splits on commas, spaces or semicolons, strips leading dots and asterisks, and
                // lowercases. "*.PDF; .txt" becomes [pdf, txt]. A value that leaves no names
                // matches every file.
                val allowed = value.split(',', ' ', ';')
                    .map { it.trim().trimStart('.', '*').lowercase() }
                    .filter { it.isNotEmpty() }
                allowed.isEmpty() || file.extension.lowercase() in allowed
            }
            // The value must be the exact FileCategory constant name; anything else never matches.
            ConditionKind.CATEGORY -> runCatching { FileCategory.valueOf(value) }
                .getOrNull()?.let { CategoryMatcher.categoryOf(file.name, false) == it } ?: false
            // Empty text matches every name, and the comparison ignores case.
            ConditionKind.NAME_CONTAINS -> value.isEmpty() ||
                file.name.contains(value, ignoreCase = true)
            // The pattern is compiled again for every file. A pattern that fails to compile is
            // caught and counts as no match.
            ConditionKind.NAME_REGEX -> runCatching {
                Regex(value, RegexOption.IGNORE_CASE)
                    .containsMatchIn(file.name)
            }.getOrDefault(false)
            // The test is strictly greater than value × 1,048,576 bytes, so "1.5" requires more
            // than 1,572,864 bytes.
            ConditionKind.LARGER_THAN_MB -> value.toDoubleOrNull()
                ?.let { file.length() > it * MB } ?: false
            ConditionKind.SMALLER_THAN_MB -> value.toDoubleOrNull()
                ?.let { file.length() < it * MB } ?: false
            // Age is now minus lastModified. "7" needs more than 604,800,000 ms for OLDER, while
            // NEWER uses <=, so a file exactly on the boundary counts as newer, not older.
            ConditionKind.OLDER_THAN_DAYS -> value.toLongOrNull()
                ?.let { now - file.lastModified() > it * DAY_MS } ?: false
            ConditionKind.NEWER_THAN_DAYS -> value.toLongOrNull()
                ?.let { now - file.lastModified() <= it * DAY_MS } ?: false
            // Needs a non-empty tag id, and the tag list stored under the file's absolute path
            // must contain that id.
            ConditionKind.HAS_TAG -> value.isNotEmpty() &&
                tags[file.absolutePath]?.any { it.id == value } == true
            // The inverse of NAME_CONTAINS, except that empty text still matches every name.
            ConditionKind.NAME_NOT_CONTAINS -> value.isEmpty() ||
                !file.name.contains(value, ignoreCase = true)
        }
    }

    // ---------------------------------------------------------------------
    // Execution — runs a plan for real. Never overwrites, never touches
    // protected paths, and partial files are cleaned up.
    // ---------------------------------------------------------------------

    suspend fun run(
        rule: AutomationRule,
        dryRun: Boolean,
        trigger: RunTrigger = RunTrigger.MANUAL,
    ): RunLog = mutex.withLock {
        // The lock is taken before switching to IO, so a second run or an undo suspends until this
        // one finishes.
        withContext(Dispatchers.IO) { runLocked(rule, dryRun, trigger) }
    }

    /**
     * runningRuleId is reset in finally, so it returns to null even when evaluation or execution
     * throws.
     */
    private suspend fun runLocked(rule: AutomationRule, dryRun: Boolean, trigger: RunTrigger): RunLog {
        _runningRuleId.value = rule.id
        try {
            val startedAt = System.currentTimeMillis()
            // Only scheduled COPY or EXTRACT runs limit the plan to files newer than lastRunAt.
            // Manual runs and every other action use 0, which means no cutoff.
            val cutoff = if (trigger == RunTrigger.SCHEDULE &&
                (rule.action.kind == ActionKind.COPY || rule.action.kind == ActionKind.EXTRACT)
            ) {
                rule.lastRunAt
            } else {
                0L
            }
            val plan = evaluate(rule, cutoff)
            // A dry run records every planned operation as successful without touching the disk.
            // Its count is the member count, with a minimum of 1.
            val entries = if (dryRun) {
                plan.operations.map { op ->
                    RunEntry(op.kind, op.source, op.target, true, null, op.members.size.coerceAtLeast(1))
                }
            } else {
                executePlan(plan)
            }
            // The id is the start time in milliseconds followed by the first eight characters of
            // the rule id. saveLog and loadLogs sort these ids descending as strings to get the
            // newest runs first.
            val log = RunLog(
                "${startedAt}_${rule.id.take(8)}",
                rule.id,
                rule.name,
                startedAt,
                System.currentTimeMillis(),
                dryRun,
                trigger,
                entries,
                plan.skipped.size,
            )
            // Only scheduled dry runs go unsaved; every other combination is written.
            if (!dryRun || trigger != RunTrigger.SCHEDULE) {
                saveLog(log)
            }
            // Only real runs stamp lastRunAt with the start time. The rule is looked up again so a
            // rule deleted mid-run is not brought back, and only the lastRunAt field is replaced,
            // so edits made during the run survive.
            if (!dryRun) {
                val current = getRule(rule.id)
                if (current != null) {
                    _rules.update { old ->
                        old.map { if (it.id == current.id) it.copy(lastRunAt = startedAt) else it }
                    }
                    saveRules()
                }
            }
            return log
        } finally {
            _runningRuleId.value = null
        }
    }

    /** Runs every enabled rule whose schedule is due; returns how many were started. */
    suspend fun runDue(charging: Boolean): Int {
        val now = System.currentTimeMillis()
        var started = 0
        for (rule in _rules.value) {
            // Disabled rules are skipped, and so are rules that require charging while the device
            // is not charging.
            if (!rule.enabled || (rule.schedule.requiresCharging && !charging)) continue
            // Each interval is a little under its nominal period.
            val due = when (rule.schedule.kind) {
                // MANUAL is never due and NEW_FILES is due on every call. The other kinds compare
                // the time since lastRunAt; for example, DAILY needs 84,600,000 ms, half an hour
                // short of 24 hours.
                ScheduleKind.MANUAL -> false
                ScheduleKind.NEW_FILES -> true
                ScheduleKind.DAILY -> now - rule.lastRunAt >= 84_600_000L
                ScheduleKind.WEEKLY -> now - rule.lastRunAt >= 603_000_000L
                ScheduleKind.HOURLY -> now - rule.lastRunAt >= 3_000_000L
                ScheduleKind.TWICE_DAILY -> now - rule.lastRunAt >= 41_400_000L
                ScheduleKind.MONTHLY -> now - rule.lastRunAt >= 2_590_200_000L
            }
            if (!due) continue
            // Each rule goes through run and takes the mutex on its own. Cancellation is rethrown
            // and stops the loop. Any other failure gives a null log and the loop moves on, and
            // started still counts that attempt.
            val log = try {
                run(rule, false, RunTrigger.SCHEDULE)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            // A scheduled run that did nothing leaves no log behind.
            if (log != null && log.entries.isEmpty()) {
                // deleteLog removes the log from both disk and flow. A run that threw left no log,
                // so there is nothing to delete.
                deleteLog(log.id)
            }
            started++
        }
        return started
    }

    /**
     * Operations run in plan order, and each failure is captured, so later operations still run. A
     * cancellation thrown by ensureActive leaves completed operations in place and exits before
     * refreshIndexes.
     */
    private suspend fun executePlan(plan: RulePlan): List<RunEntry> {
        val entries = mutableListOf<RunEntry>()
        val changedDirs = HashSet<String>()
        val createdPaths = mutableListOf<String>()
        val removedPaths = mutableListOf<String>()
        for (op in plan.operations) {
            currentCoroutineContext().ensureActive()
            val source = File(op.source)
            val target = File(op.target)
            val result = runCatching {
                when (op.kind) {
                    // Paths move too — a recent-files entry must follow the file it names.
                    OpKind.MOVE, OpKind.RENAME -> {
                        moveFile(source, target)
                        paths.onMoved(source.absolutePath, target.absolutePath)
                        op.target
                    }
                    OpKind.COPY -> {
                        copyFile(source, target)
                        op.target
                    }
                    OpKind.COMPRESS -> {
                        writeZipArchive(source, op.members.map(::File), target)
                        op.target
                    }
                    // DELETE refuses protected paths and sends the file to the recycle bin. The
                    // stored target becomes "bin:" plus the bin item id, which undo parses back.
                    OpKind.DELETE -> {
                        check(isAllowedPath(source)) { "That file is in a protected folder." }
                        "bin:${recycleBin.trashOne(source.absolutePath).getOrThrow().id}"
                    }
                    // The string returned by extract becomes the entry's target, and later the
                    // folder scanned for new files.
                    OpKind.EXTRACT -> {
                        target.mkdirs()
                        archiveExtractor.extract(source.absolutePath, target.absolutePath, overwrite = false).getOrThrow()
                    }
                    // op.target carries the tag id here. setTags returning false turns into a
                    // failure with this message.
                    OpKind.TAG -> {
                        check(tags.setTags(listOf(source.absolutePath), setOf(op.target), emptySet())) {
                            "This file already has the most tags it can carry."
                        }
                        op.target
                    }
                }
            }
            // A failed entry keeps the planned target, and its error message is cut to 200
            // characters.
            entries.add(
                RunEntry(
                    op.kind,
                    op.source,
                    result.getOrDefault(op.target),
                    result.isSuccess,
                    result.exceptionOrNull()?.message?.take(200),
                    op.members.size.coerceAtLeast(1),
                ),
            )
            // Equals op.target except for DELETE and EXTRACT, whose result string differs.
            val finalTarget = result.getOrDefault(op.target)
            if (result.isSuccess) {
                when (op.kind) {
                    OpKind.MOVE, OpKind.RENAME -> {
                        createdPaths.add(op.target)
                        removedPaths.add(op.source)
                    }
                    OpKind.COPY, OpKind.COMPRESS -> createdPaths.add(op.target)
                    OpKind.DELETE -> removedPaths.add(op.source)
                    // Extracted files are listed from the folder extract reported, capped at 500
                    // by listFilesRecursive.
                    OpKind.EXTRACT -> createdPaths.addAll(listFilesRecursive(File(finalTarget)))
                    OpKind.TAG -> Unit
                }
                // The parent folders of source and target are queued for invalidation. DELETE has
                // no target folder to queue, and EXTRACT queues both the planned folder and the
                // reported folder.
                if (op.kind != OpKind.TAG) {
                    source.parent?.let { changedDirs.add(it) }
                    if (op.kind == OpKind.EXTRACT) {
                        changedDirs.add(target.absolutePath)
                        changedDirs.add(finalTarget)
                    } else if (op.kind != OpKind.DELETE) {
                        target.parent?.let { changedDirs.add(it) }
                    }
                }
            }
        }
        // The media index and storage caches are refreshed once, after every operation.
        refreshIndexes(createdPaths, removedPaths, changedDirs)
        return entries
    }

    /**
     * A blank pattern yields "". The date is dateOverride when given, otherwise capture time when
     * needsDate is set, otherwise lastModified, formatted in the device's default time zone.
     * Tokens are replaced one after another, so a value that itself contains a later token's text
     * is substituted again.
     */
    internal fun formatName(pattern: String, file: File, index: Int, source: File, needsDate: Boolean, dateOverride: Long? = null): String {
        if (pattern.isBlank()) return ""
        val timestamp = dateOverride ?: if (needsDate) getCaptureTime(file) else file.lastModified()
        val date = Date(timestamp)
        fun fmt(format: String) = SimpleDateFormat(format, Locale.US).format(date)
        // Each token in turn, once.
        var result = pattern
        result = result.replace("{name}", file.nameWithoutExtension)
        result = result.replace("", file.extension.lowercase())
        result = result.replace("{date}", fmt("yyyy-MM-dd"))
        result = result.replace("{time}", fmt(""))
        result = result.replace("{year}", fmt("yyyy"))
        result = result.replace("{month}", fmt("MM"))
        result = result.replace("{day}", fmt("dd"))
        // The category name is lowercased with its first letter capitalised.
        result = result.replace("{type}", CategoryMatcher.categoryOf(file.name, false).name.lowercase()
            .replaceFirstChar { it.uppercase() })
        // The counter is 1-based and padded to at least three digits: index 4 gives "005" and
        // index 1234 gives "1235".
        result = result.replace("{counter}", (index + 1).toString().padStart(3, '0'))
        result = result.replace("{source}", source.name)
        return result
    }

    /**
     * Images try EXIF DateTimeOriginal, then DateTimeDigitized, then DateTime, parsed as
     * "yyyy:MM:dd HH:mm:ss" in the default time zone. Videos use the retriever's date, read as
     * UTC. Any other file, or any failure, falls back to lastModified.
     */
    private fun getCaptureTime(file: File): Long {
        if (CategoryMatcher.categoryOf(file.name, false) == FileCategory.IMAGE) {
            val dateString = runCatching {
                val exifReader = ExifInterface(file.absolutePath)
                exifReader.getAttribute("DateTimeOriginal")
                    ?: exifReader.getAttribute("DateTimeDigitized")
                    ?: exifReader.getAttribute("DateTime")
            }.getOrNull()

            if (dateString != null) {
                val formatter = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                val parsedDate = runCatching { formatter.parse(dateString) }.getOrNull()
                if (parsedDate != null) return parsedDate.time
            }
        }

        if (CategoryMatcher.categoryOf(file.name, false) == FileCategory.VIDEO) {
            // The retriever is released in finally whatever happens, and a failure during release
            // is ignored.
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.absolutePath)
                val dateString = retriever.extractMetadata(5) // METADATA_KEY_DATE
                // Strings starting with 1904 or 1970 are treated as missing and fall through to
                // lastModified. Only the first 15 characters are parsed.
                if (dateString != null && !dateString.startsWith("1904") && !dateString.startsWith("1970")) {
                    val formatter = SimpleDateFormat("", Locale.US)
                    formatter.timeZone = TimeZone.getTimeZone("UTC")
                    val cleanString = dateString.take(15)
                    val parsedDate = runCatching { formatter.parse(cleanString) }.getOrNull()
                    if (parsedDate != null) return parsedDate.time
                }
            } catch (e: Throwable) {
                // Unreadable metadata falls back to the modification time.
            } finally {
                runCatching { retriever.release() }
            }
        }

        return file.lastModified()
    }

    internal fun getFileBaseName(name: String): String {
        val lower = name.lowercase()
        if (lower.endsWith("")) return name.dropLast(7)
        if (lower.endsWith("")) return name.dropLast(4)
        // nameWithoutExtension drops only the text after the last dot, so "a.b.c" becomes "a.b".
        return File(name).nameWithoutExtension
    }

    /**
     * Splits at the first dot unless that dot leads the name, so "photo.tar.gz" tries "photo
     * (1).tar.gz", and ".hidden" tries ".hidden (1)". A candidate is taken only if it is absent on
     * disk and not yet reserved in this plan; adding it to reserved claims it. The loop runs until
     * a free name is found.
     */
    internal fun uniqueFile(folder: File, name: String, reserved: MutableSet<String>): File {
        val dot = name.indexOf('.').takeIf { it > 0 } ?: name.length
        val stem = name.substring(0, dot)
        val tail = name.substring(dot)
        var n = 0
        while (true) {
            val candidate = File(folder, if (n == 0) name else "$stem ($n)$tail")
            if (!candidate.exists() && reserved.add(candidate.absolutePath)) return candidate
            n++
        }
    }

    /**
     * Segments that sanitize to empty, "." or ".." are dropped, and the rest are joined with "/".
     */
    internal fun sanitizeRelativePath(raw: String): String =
        raw.split(*charArrayOf()).map(::sanitizeFileName)
            .filter { it.isNotEmpty() && it != "." && it != ".." }.joinToString("/")

    /**
     * The result is trimmed of spaces and dots at both ends and cut to 180 characters.
     */
    internal fun sanitizeFileName(raw: String): String =
        raw.replace(Regex(""), "_").trim().trim('.').trim().take(180)

    /**
     * Move with a cross-volume fallback (copy → verify → delete) that never
     * deletes anything unless the copy is complete.
     */
    private fun moveFile(source: File, target: File) {
        // A plain rename is tried first. If it fails, the file is copied, sizes are compared, and
        // then the source is deleted. check evaluates its message block only on failure, so the
        // copy is removed only when the source could not be deleted.
        target.parentFile?.mkdirs()
        check(!target.exists()) { "A file named ${target.name} appeared there first." }
        if (source.renameTo(target)) return
        copyFile(source, target)
        check(target.length() == source.length()) { "The copy came out a different size." }
        check(source.delete()) {
            // The original is still intact; drop the copy.
            target.delete()
            "The original could not be removed, so the move was cancelled."
        }
    }

    private fun copyFile(source: File, target: File) {
        target.parentFile?.mkdirs()
        // Last-instant guard: something may have appeared since planning.
        check(!target.exists()) { "A file named ${target.name} appeared there first." }
        // The partial file is hidden and sits beside the target, so collectFiles, which skips
        // hidden entries, never picks it up.
        val partial = File(target.parentFile, ".${target.name}.fylo-part")
        try {
            // The buffer is 262,144 bytes (256 KiB). The source's modification time is set on the
            // partial file before the rename, so the target carries it.
            source.inputStream().use { input -> partial.outputStream().use { input.copyTo(it, COPY_BUFFER_SIZE) } }
            partial.setLastModified(source.lastModified())
            // Renamed only once complete, so a partial file is never mistaken for a real one.
            check(partial.renameTo(target)) { "The copy could not be finished." }
        } catch (error: Throwable) {
            // Any failure, cancellation included, removes the partial file and is rethrown to the
            // caller's runCatching.
            partial.delete()
            throw error
        }
    }

    /**
     * Builds the whole archive in a hidden partial file and only renames it into
     * place once every member has been written.
     */
    private fun writeZipArchive(sourceRoot: File, files: List<File>, target: File) {
        target.parentFile?.mkdirs()
        check(!target.exists()) { "An archive named ${target.name} appeared there first." }
        val partial = File(target.parentFile, ".${target.name}.fylo-part")
        try {
            ZipOutputStream(partial.outputStream().buffered(COPY_BUFFER_SIZE)).use { zip ->
                val root = sourceRoot.absolutePath.trimEnd('/') + "/"
                for (file in files) {
                    val entryName = file.absolutePath.removePrefix(root).ifEmpty { file.name }
                    zip.putNextEntry(ZipEntry(entryName).apply { time = file.lastModified() })
                    file.inputStream().use { it.copyTo(zip, COPY_BUFFER_SIZE) }
                    zip.closeEntry()
                }
            }
            check(partial.renameTo(target)) { "The archive could not be finished." }
        } catch (error: Throwable) {
            partial.delete()
            throw error
        }
    }

    // ---------------------------------------------------------------------
    // Undo — reverses a past run, entry by entry, each one re-verified
    // ---------------------------------------------------------------------

    data class UndoResult(val reversed: Int, val leftAlone: Int)

    /**
     * An unknown log, or one with no undoable entries, returns (0, 0) without being re-saved.
     * Entries are reversed newest first, so a file renamed and then moved is moved back before the
     * rename is reversed.
     */
    suspend fun undo(logId: String): UndoResult = mutex.withLock {
        withContext(Dispatchers.IO) {
            val log = _logs.value.firstOrNull { it.id == logId } ?: return@withContext UndoResult(0, 0)
            if (!log.hasUndoableEntries) return@withContext UndoResult(0, 0)
            var reversed = 0
            var leftAlone = 0
            val changedDirs = HashSet<String>()
            val createdPaths = mutableListOf<String>()
            val removedPaths = mutableListOf<String>()
            // Only pay for the trash listing when there is actually a delete to reverse.
            val trash = if (log.entries.any { it.ok && it.kind == OpKind.DELETE }) {
                recycleBin.list().mapTo(HashSet()) { it.id }
            } else {
                emptySet()
            }
            for (entry in log.entries.asReversed()) {
                // Entries that failed during the run are skipped and counted in neither total.
                if (!entry.ok) continue
                val source = File(entry.source)
                val target = File(entry.target)
                val result = runCatching {
                    when (entry.kind) {
                        OpKind.MOVE, OpKind.RENAME -> {
                            // A move is reversed only if the file is still at its target and its
                            // original slot is still free. Path listeners are told about the move
                            // back.
                            check(target.exists() && !source.exists())
                            moveFile(target, source)
                            paths.onMoved(target.absolutePath, source.absolutePath)
                            createdPaths.add(source.absolutePath)
                            removedPaths.add(target.absolutePath)
                        }
                        OpKind.COPY, OpKind.COMPRESS -> {
                            // Copies and archives are deleted outright, but only while the target
                            // is still a regular file.
                            check(target.isFile && target.delete())
                            removedPaths.add(target.absolutePath)
                        }
                        OpKind.DELETE -> {
                            // A delete is restored only if the stored target has the "bin:" form,
                            // the id is still in the bin, and nothing occupies the original path.
                            val id = entry.target.removePrefix("bin:")
                            check(entry.target.startsWith("bin:") && id in trash && !source.exists())
                            recycleBin.restore(id).getOrThrow()
                            createdPaths.add(source.absolutePath)
                        }
                        OpKind.EXTRACT -> {
                            // The extracted files are listed before the folder goes to the bin.
                            check(target.isDirectory && isAllowedPath(target))
                            val created = listFilesRecursive(target)
                            recycleBin.trashOne(target.absolutePath).getOrThrow()
                            removedPaths.addAll(created)
                        }
                        // The tag is removed from the file. The result of setTags is not checked,
                        // so this branch always counts as reversed.
                        OpKind.TAG -> Unit.also { tags.setTags(listOf(entry.source), emptySet(), setOf(entry.target)) }
                    }
                }
                // A failed check or a thrown error counts the entry as left alone.
                if (result.isSuccess) reversed++ else leftAlone++
                if (entry.kind != OpKind.TAG && entry.kind != OpKind.DELETE) {
                    source.parent?.let { changedDirs.add(it) }
                    target.parent?.let { changedDirs.add(it) }
                } else if (entry.kind == OpKind.DELETE) {
                    source.parent?.let { changedDirs.add(it) }
                }
            }
            // Remove up to three levels of folders the run created and left empty.
            for (entry in log.entries) {
                // Only MOVE, COPY, COMPRESS and EXTRACT entries are considered; RENAME, DELETE and
                // TAG leave no destination folder.
                if (!entry.ok || entry.kind !in FILE_OPERATION_TYPES) continue
                // Starts at the target's parent and climbs only after deleting an empty, allowed
                // folder. For /x/a/b/f, an empty b is removed first, then a if it is now empty.
                var directory = File(entry.target).parentFile
                repeat(3) {
                    val current = directory
                    if (current != null && current.isDirectory) {
                        val children = current.list()
                        if (children != null && children.isEmpty() && isAllowedPath(current)) {
                            val parent = current.parentFile
                            current.delete()
                            directory = parent
                        }
                    }
                }
            }
            refreshIndexes(createdPaths, removedPaths, changedDirs)
            // The log is saved again with undoneAt set, and saveLog replaces the entry with the
            // same id in the flow.
            saveLog(log.copy(undoneAt = System.currentTimeMillis()))
            UndoResult(reversed, leftAlone)
        }
    }

    /**
     * Each refresh step swallows its own failure. Removed paths are forgotten before created paths
     * are scanned.
     */
    private suspend fun refreshIndexes(created: List<String>, removed: List<String>, directories: Set<String>) {
        runCatching { mediaStore.forgetFiles(removed) }
        runCatching { mediaStore.scanFiles(created) }
        for (directory in directories) {
            runCatching { storage.invalidatePath(directory) }
        }
    }

    /**
     * Iterative depth-first walk using a stack. New folders are popped only while fewer than
     * 20,000 files are collected, but the folder being listed adds all of its files, so the result
     * can go past that.
     */
    internal fun collectFiles(root: File, includeSubfolders: Boolean, destination: File?, skipped: MutableList<SkippedItem>): List<File> {
        val result = mutableListOf<File>()
        val stack = ArrayDeque<File>()
        stack.addLast(root)
        val destinationPath = destination?.absolutePath?.trimEnd('/')
        while (stack.isNotEmpty() && result.size < MAX_ITEMS_PER_RUN) {
            val current = stack.removeLast()
            for (child in current.listFiles() ?: continue) {
                // Hidden entries are never collected.
                if (child.name.startsWith(".")) continue
                if (child.isDirectory) {
                    // Subfolders are entered only when includeSubfolders is set, never for the
                    // destination folder itself, and only for allowed paths.
                    if (includeSubfolders && child.absolutePath != destinationPath && isAllowedPath(child)) {
                        stack.addLast(child)
                    }
                    continue
                }
                if (!child.canRead()) {
                    // Unreadable files are reported as NOT_ALLOWED rather than collected.
                    skipped.add(SkippedItem(child.absolutePath, SkipReason.NOT_ALLOWED))
                    continue
                }
                // Files inside the destination are already there, unless they sit directly in the root.
                if (destinationPath != null && child.absolutePath.startsWith("$destinationPath/") && child.parentFile?.absolutePath != root.absolutePath) {
                    skipped.add(SkippedItem(child.absolutePath, SkipReason.ALREADY_THERE))
                } else {
                    result.add(child)
                }
            }
        }
        return result
    }

    /**
     * The canonical path resolves symlinks, with the absolute path as a fallback. Allowed roots
     * are primary external storage plus cached or newly discovered volumes with absolute paths. A
     * path outside every root, or with any segment starting with a dot, is refused, and so is
     * Android/data under a root.
     */
    fun isAllowedPath(file: File): Boolean {
        val path = runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)
        val roots = buildList {
            add(Environment.getExternalStorageDirectory().absolutePath)
            val volumes = runCatching { storage.getCachedVolumes() }.getOrNull()
                ?: runCatching { storage.discoverVolumes() }.getOrNull()
            volumes?.forEach { if (it.path.startsWith("/")) add(it.path) }
        }.map { it.trimEnd('/') }.distinct()
        val root = roots.firstOrNull { path == it || path.startsWith("$it/") } ?: return false
        val parts = path.removePrefix(root).trimStart('/').split(*charArrayOf()).filter(String::isNotEmpty)
        return parts.none { it.startsWith(".") } && (parts.size < 2 || !parts[0].equals("Android", true) ||
            (!parts[1].equals("data", true) && !parts[1].equals("", true)))
    }

    /**
     * The walk is top-down and stops after 500 files.
     */
    private fun listFilesRecursive(folder: File): List<String> =
        if (!folder.isDirectory) emptyList() else folder.walk().filter(File::isFile).take(500).map(File::getAbsolutePath).toList()

    // ---------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------

    private fun saveRules() {
        // The rules are written to a temp file and renamed over rules.json. If the rename fails,
        // the old file is deleted and the rename tried once more.
        synchronized(io) {
            dir.mkdirs()
            val temp = File(dir, "rules.json.tmp")
            val array = JSONArray()
            for (rule in _rules.value) {
                array.put(rule.toJson())
            }
            temp.writeText(array.toString())
            if (!temp.renameTo(rulesFile)) {
                rulesFile.delete()
                temp.renameTo(rulesFile)
            }
        }
    }

    /**
     * A missing file gives an empty list, and so does any parse failure. Array slots that are not
     * objects, or for which fromJson returns null, are dropped.
     */
    private fun loadRules(): List<AutomationRule> = runCatching {
        if (!rulesFile.isFile) {
            emptyList()
        } else {
            val array = JSONArray(rulesFile.readText())
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let { AutomationRule.fromJson(it) }
            }
        }
    }.getOrDefault(emptyList())

    /**
     * The log file is named by id. Files are then sorted by name, newest first, and everything
     * past the first 60 is deleted. The flow likewise puts the new log in place of any same-id
     * entry and keeps at most 60.
     */
    private fun saveLog(log: RunLog) {
        synchronized(io) {
            logsDir.mkdirs()
            File(logsDir, "${log.id}.json").writeText(log.toJson().toString())
            // Keep only the most recent runs.
            logsDir.listFiles()
                ?.sortedByDescending { it.name }
                ?.drop(MAX_LOGS_KEPT)
                ?.forEach { it.delete() }
        }
        _logs.update { old -> (listOf(log) + old.filterNot { it.id == log.id }).sortedByDescending { it.id }.take(MAX_LOGS_KEPT) }
    }

    /**
     * Only .json files are read. A log that fails to parse is dropped on its own without affecting
     * the rest.
     */
    private fun loadLogs(): List<RunLog> = runCatching {
        logsDir.listFiles { file -> file.extension == "json" }
            .orEmpty()
            .mapNotNull { file -> runCatching { RunLog.fromJson(JSONObject(file.readText())) }.getOrNull() }
            .sortedByDescending { it.id }
            .take(MAX_LOGS_KEPT)
    }.getOrDefault(emptyList())

    /**
     * MB is binary (1,048,576 bytes). DAY_MS is 24 hours in milliseconds. COPY_BUFFER_SIZE is 256
     * KiB.
     */
    companion object {
        private const val MAX_ITEMS_PER_RUN = 20_000
        private const val MAX_LOGS_KEPT = 60
        private const val COPY_BUFFER_SIZE = 262_144
        private const val MB = 1_048_576.0
        private const val DAY_MS = 86_400_000L

        /** Entry kinds that leave files in a destination folder. */
        private val FILE_OPERATION_TYPES = setOf(
            OpKind.MOVE,
            OpKind.COPY,
            OpKind.COMPRESS,
            OpKind.EXTRACT,
        )

        /** Rule actions that deliver files into a destination folder. */
        internal val TRANSFER_OPERATION_TYPES = setOf(
            ActionKind.MOVE,
            ActionKind.COPY,
            ActionKind.COMPRESS,
            ActionKind.EXTRACT,
        )
    }
}
