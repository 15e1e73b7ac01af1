package unnamed

/** One file condition of an automation rule; [value] is read according to [kind]. */
data class Condition(val kind: ConditionKind, val value: String = "")
