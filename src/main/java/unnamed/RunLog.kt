package unnamed

data class RunLog(
    val id: String,
    val ruleId: String,
    val ruleName: String,
    val startedAt: Long,
    val finishedAt: Long,
    val dryRun: Boolean,
    val trigger: Trigger,
    val entries: List<RunEntry>,
    val skipped: Int = 0,
    val undoneAt: Long = 0L,
) {
    /**
     * doneCount plus pendingCount always equals entries.size, and skipped is counted apart from
     * both.
     */
    val doneCount: Int get() = entries.count { it.done }
    val pendingCount: Int get() = entries.count { !it.done }
    /**
     * undoneAt of 0 means the run has not been undone.
     */
    val hasUndoableEntries: Boolean get() = !dryRun && undoneAt == 0L && doneCount > 0
}
