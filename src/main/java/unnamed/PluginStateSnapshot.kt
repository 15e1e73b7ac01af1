package unnamed

/** The plugin list reads the plugin settings under this name. */
typealias PluginStateSnapshot = ScaleMeasure
