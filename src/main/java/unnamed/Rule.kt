package unnamed

data class Rule(
    val id: String,
    val name: String,
    val enabled: Boolean = true,

    val source: String,
    val includeSubfolders: Boolean = false,
    val conditions: List<Condition> = emptyList(),
    val matchAll: Boolean = true,

    val action: Action,
    val schedule: Schedule = Schedule(),

    val createdAt: Long = System.currentTimeMillis(),
    val lastRunAt: Long = 0L
) {
    /**
     * Hand-written so the printed label is AutomationRule rather than Rule; fields are listed in
     * declaration order.
     */
    override fun toString(): String =
        "AutomationRule(id=" + id + ", name=" + name + ", enabled=" + enabled + ", source=" + source +
            ", includeSubfolders=" + includeSubfolders + ", conditions=" + conditions + ", matchAll=" + matchAll +
            ", action=" + action + ", schedule=" + schedule + ", createdAt=" + createdAt +
            ", lastRunAt=" + lastRunAt + ")"
}
