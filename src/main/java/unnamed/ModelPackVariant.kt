package unnamed

/** The Whisper model packs a ModelPackManager can install, with what each needs from the device. */
enum class ModelPackVariant(
    val files: PluginDefinition,
    val displayName: String,
    val requiredHeadroomBytes: Long,
    val minimumTotalMemoryBytes: Long,
) {
    TINY(FeatureCatalog.whisperTinyVoiceSearch, "Whisper Tiny", 200L * 1024L * 1024L, 2L * 1024L * 1024L * 1024L),
    SMALL(FeatureCatalog.whisperSmall, "Whisper Small", 400L * 1024L * 1024L, 3L * 1024L * 1024L * 1024L),
}
