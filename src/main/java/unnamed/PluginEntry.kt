package unnamed

/** The Tools screen names a catalog plugin by this name. */
typealias PluginEntry = ModelId
