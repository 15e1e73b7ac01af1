package unnamed

/** The plugin screens and settings name a catalog feature by this name. */
typealias PluginAction = ModelId
