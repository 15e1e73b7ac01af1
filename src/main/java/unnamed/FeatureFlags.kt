package unnamed

import ai.onnxruntime.OrtEnvironment

/**
 * Whether the on-device AI features can run here: they all need the ONNX Runtime native library,
 * which is loaded once on first ask.
 */
object FeatureFlags {
    private val runtimeLoaded: Boolean by lazy { runCatching { OrtEnvironment.getEnvironment() }.isSuccess }

    /** Loads the runtime now, so a later feature doesn't pay for it. */
    fun ensureLoaded(): Boolean = runtimeLoaded

    fun enabled(): Boolean = runtimeLoaded

    fun semanticSearch(): Boolean = enabled()

    fun imageSemanticSearch(): Boolean = enabled()

    /** A catalog feature can be used when the runtime is there and the catalog supports it. */
    fun isEnabled(id: ModelId): Boolean = enabled() && FeatureCatalog.entryFor(id).isSupported
}
