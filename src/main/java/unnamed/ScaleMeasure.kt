package unnamed

/** The plugin settings: which features are on, the default upscale and download options. */
data class ScaleMeasure(
    val enabledFeatures: Map<ModelId, Boolean> = emptyMap(),
    val defaultScale: UpscaleScale = UpscaleScale.TWO,
    val parallelDownloads: Boolean = false,
) {
    fun isEnabled(id: ModelId): Boolean = enabledFeatures[id] == true
}
