/*
 * Records one rule run with its per-entry outcomes and converts it to and from JSON. toJson writes
 * each field under its property name, and fromJson reads them back with defaults for the optional
 * ones.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

data class RunLog(
    val id: String,
    val ruleId: String,
    val ruleName: String,
    val startedAt: Long,
    val finishedAt: Long,
    val dryRun: Boolean,
    val trigger: RunTrigger,
    val entries: List<RunEntry>,
    val skipped: Int = 0,
    val undoneAt: Long = 0L,
) {
    val doneCount: Int get() = entries.count { it.ok }
    val pendingCount: Int get() = entries.count { !it.ok }
    /**
     * True only for a real run that is not yet undone and has an ok entry; dryRun false, undoneAt
     * 0 and two ok entries gives true.
     */
    val hasUndoableEntries: Boolean get() = !dryRun && undoneAt == 0L && doneCount > 0

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("ruleId", ruleId).put("ruleName", ruleName)
        .put("startedAt", startedAt).put("finishedAt", finishedAt).put("dryRun", dryRun)
        .put("trigger", trigger.name)
        .put("entries", JSONArray().also { array -> entries.forEach { array.put(it.toJson()) } })
        .put("skipped", skipped).put("undoneAt", undoneAt)

    companion object {
        fun fromJson(json: JSONObject): RunLog {
            val entries = json.optJSONArray("entries") ?: JSONArray()
            // A missing id, ruleId or startedAt throws; a missing trigger becomes MANUAL, missing
            // entries an empty list, and absent numbers zero.
            return RunLog(
                json.getString("id"),
                json.getString("ruleId"),
                json.optString("ruleName"),
                json.getLong("startedAt"),
                json.optLong("finishedAt"),
                json.optBoolean("dryRun"),
                RunTrigger.valueOf(json.optString("trigger", RunTrigger.MANUAL.name)),
                (0 until entries.length()).map { RunEntry.fromJson(entries.getJSONObject(it)) },
                json.optInt("skipped"),
                json.optLong("undoneAt"),
            )
        }
    }
}
