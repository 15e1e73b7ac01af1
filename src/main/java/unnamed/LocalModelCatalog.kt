/*
 * Lists the two built-in chat model options and keeps only those with a registered manager. It
 * resolves the selected option through the selectedId supplier and prefers one whose model is
 * installed. Each call to resolveSelected reads selectedId again, so changes to the selection are
 * seen without rebuilding the catalog.
 */
package unnamed

class LocalModelCatalog(
    val managers: Map<ModelId, VerifiedModelPackManager>,
    val selectedId: () -> String,
) {
    /**
     * The list is filtered once, at construction, from the companion's options. With no matching
     * managers it is empty, and resolveSelected then throws from first().
     */
    val availableOptions = options.filter { managers.containsKey(it.modelId) }

    fun getManager(option: ModelOption): VerifiedModelPackManager =
        managers[option.modelId] ?: error("No manager registered for ${option.label}.")

    fun selectUsableOption(): ModelOption? {
        val selected = resolveSelected()
        if (getManager(selected).isInstalled()) {
            return selected
        }
        // The fallback is the first installed option in list order, and null when none is
        // installed.
        return availableOptions.firstOrNull { getManager(it).isInstalled() }
    }

    fun resolveSelected(): ModelOption {
        val id = selectedId()
        // An unknown or stale id falls back to the first available option.
        return availableOptions.firstOrNull { it.id == id } ?: availableOptions.first()
    }

    companion object {
        val smallChatOption = ModelOption(
            modelId = ModelId.QWEN_SMALL_CHAT,
            label = "Qwen2.5 0.5B",
            memoryHint =
                "Answers much faster. Weaker on long or complicated questions.",
            downloadSize = 467_996_768L + 23_403_264L,
        )
        val localChatOption = ModelOption(
            modelId = ModelId.QWEN_LOCAL_CHAT,
            label = "Qwen2.5 1.5B",
            memoryHint =
                "Better answers, slower to start. Needs a 6 GB-class phone.",
            downloadSize = 1_065_367_000L + 51_953_736L,
        )

        val options = listOf(smallChatOption, localChatOption)
        val defaultId = smallChatOption.id
    }
}
