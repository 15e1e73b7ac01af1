package unnamed

data class PlannedOp(
    val kind: EntryKind2,
    val source: String,
    val target: String,
    val members: List<String> = emptyList(),
)
