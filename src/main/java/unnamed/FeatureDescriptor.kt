package unnamed

/** One catalog entry: what the feature is, where its model comes from and its pinned files. */
data class FeatureDescriptor(
    val id: ModelId,
    val displayName: String,
    val detail: String,
    val source: ModelSource,
    val slot: FeatureGroup?,
    val entryPoint: FeatureEntryPoint? = null,
    val capabilities: Set<Capability>,
    val upstreamName: String,
    val upstreamUrl: String,
    val modelVersion: String,
    val license: String,
    val privacy: String,
    val warning: String,
    val defaultRuntime: ModelSource? = null,
    val availability: AvailabilityInfo,
    val modelFiles: List<PluginArtifact> = emptyList(),
) {
    val artifacts: List<PluginArtifact> get() = modelFiles
    /** The single pinned file of a one-file pack, else null. */
    val artifact: PluginArtifact? get() = modelFiles.singleOrNull()
    val version: String get() = modelVersion
    /** The plugin screens name the feature's id and name so. */
    val action: ModelId get() = id
    val title: String get() = displayName
    val handlerType: HandlerType get() = if (slot != null) HandlerType.TOGGLE_HANDLER else HandlerType.CATALOG_FEATURE
    val runtimeStatus: AvailabilityInfo get() = availability
    val isSupported: Boolean get() = availability.isReady
    /** Only replacement handlers (features with a slot) have an on/off switch. */
    fun canToggle(): Boolean = handlerType == HandlerType.TOGGLE_HANDLER
}
