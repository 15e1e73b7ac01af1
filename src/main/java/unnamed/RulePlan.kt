package unnamed

/** The operations one rule would run; [matched] counts the matching files before any limit. */
data class RulePlan(
    val ruleId: String,
    val operations: List<PlannedOp>,
    val matched: Int,
    val skipped: List<SkippedItem>,
    val status: PlanStatus = PlanStatus.OK,
)
