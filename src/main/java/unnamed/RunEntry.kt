package unnamed

import org.json.JSONObject

/** One logged operation of a run; [target] holds the recycle-bin id ("bin:…") for a delete. */
data class RunEntry(
    val kind: OpKind,
    val source: String,
    val target: String,
    val ok: Boolean,
    val error: String? = null,
    val count: Int = 1,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind.name).put("source", source).put("target", target)
        .put("ok", ok).put("error", error ?: JSONObject.NULL).put("count", count)

    companion object {
        fun fromJson(json: JSONObject): RunEntry = RunEntry(
            OpKind.valueOf(json.getString("kind")),
            json.getString("source"),
            json.getString("target"),
            json.getBoolean("ok"),
            if (json.isNull("error")) null else json.optString("error"),
            json.optInt("count", 1),
        )
    }
}
