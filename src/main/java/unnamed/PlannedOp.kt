/*
 * Immutable planned operation: kind, source, target, and members that default to empty.
 */
package unnamed

data class PlannedOp(
    val kind: OpKind,
    val source: String,
    val target: String,
    val members: List<String> = emptyList(),
)
