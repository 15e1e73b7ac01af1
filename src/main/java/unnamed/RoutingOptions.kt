package unnamed

/** Where files of a category open: in the app's own viewer, or in another app. Stored by name. */
enum class RoutingOptions {
    BUILT_IN,
    SYSTEM,
}
