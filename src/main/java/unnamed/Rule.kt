/*
 * Models an automation rule with an id, a name, a source, match conditions, one action, a schedule
 * and timestamps, and converts it to and from org.json objects. toJson nests the conditions,
 * action and schedule as sub-objects and stores each kind enum by its name. fromJson reads that
 * same layout back and fills defaults for optional keys.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

/** The name the rule list and the automation screens use for [AutomationRule]. */
typealias Rule = AutomationRule

data class AutomationRule(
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
     * Lists every property in declaration order, in the same form the data class would generate.
     */
    override fun toString(): String =
        "AutomationRule(id=" + id + ", name=" + name + ", enabled=" + enabled + ", source=" + source +
            ", includeSubfolders=" + includeSubfolders + ", conditions=" + conditions + ", matchAll=" + matchAll +
            ", action=" + action + ", schedule=" + schedule + ", createdAt=" + createdAt +
            ", lastRunAt=" + lastRunAt + ")"

    /**
     * Each kind is stored as its enum constant name so fromJson can restore it with valueOf.
     * Renaming a constant makes older stored rules fail to load.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("enabled", enabled)
        .put("source", source).put("includeSubfolders", includeSubfolders)
        .put("conditions", JSONArray().also { array ->
            conditions.forEach { array.put(JSONObject().put("kind", it.kind.name).put("value", it.value)) }
        })
        .put("matchAll", matchAll)
        .put("action", JSONObject().put("kind", action.kind.name).put("destination", action.destination).put("template", action.template))
        .put("schedule", JSONObject().put("kind", schedule.kind.name).put("requiresCharging", schedule.requiresCharging).put("notify", schedule.notify))
        .put("createdAt", createdAt).put("lastRunAt", lastRunAt)

    companion object {
        /** Returns null for an entry that is not a rule, so one bad entry does not drop the others. */
        fun fromJson(json: JSONObject): AutomationRule? = runCatching {
            // Missing conditions or schedule read as empty. A missing action, id or source throws
            // inside runCatching, so the whole entry becomes null.
            val conditions = json.optJSONArray("conditions") ?: JSONArray()
            val action = json.getJSONObject("action")
            val schedule = json.optJSONObject("schedule") ?: JSONObject()
            AutomationRule(
                id = json.getString("id"),
                name = json.optString("name"),
                enabled = json.optBoolean("enabled", true),
                source = json.getString("source"),
                includeSubfolders = json.optBoolean("includeSubfolders"),
                conditions = (0 until conditions.length()).map { index ->
                    val condition = conditions.getJSONObject(index)
                    // An unknown kind name makes valueOf throw, which drops the entire rule and
                    // not just this one condition.
                    Condition(ConditionKind.valueOf(condition.getString("kind")), condition.optString("value"))
                },
                matchAll = json.optBoolean("matchAll", true),
                action = Action(ActionKind.valueOf(action.getString("kind")), action.optString("destination"), action.optString("template")),
                schedule = Schedule(
                    ScheduleKind.valueOf(schedule.optString("kind", ScheduleKind.MANUAL.name)),
                    schedule.optBoolean("requiresCharging"),
                    schedule.optBoolean("notify"),
                ),
                createdAt = json.optLong("createdAt", System.currentTimeMillis()),
                lastRunAt = json.optLong("lastRunAt"),
            )
        }.getOrNull()
    }
}
