package unnamed

/** The viewer routing of a file category, as FileCategories and CategoryRouter name it. */
typealias ViewerRoute = RoutingOptions
