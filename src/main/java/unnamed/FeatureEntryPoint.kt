/*
 * The two entry points a FeatureDescriptor may name; its entryPoint defaults to null.
 */
package unnamed

enum class FeatureEntryPoint { OPEN_FEATURE, CONTEXTUAL_FEATURE }
