package unnamed

/** The model packs and plugin screens name a catalog entry by this name. */
typealias PluginDefinition = FeatureDescriptor
