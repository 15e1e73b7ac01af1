/*
 * Declares the two handler kinds, TOGGLE_HANDLER and CATALOG_FEATURE.
 */
package unnamed

enum class HandlerType { TOGGLE_HANDLER, CATALOG_FEATURE }
