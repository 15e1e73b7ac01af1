package unnamed

/** A chat model the user can pick; id is what the settings store. */
data class ModelOption(
    val modelId: ModelId,
    val label: String,
    val memoryHint: String,
    val downloadSize: Long,
) {
    val id: String get() = modelId.value

    fun displayName(): String = label
}
