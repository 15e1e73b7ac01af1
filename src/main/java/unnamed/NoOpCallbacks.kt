/*
 * Singleton Callbacks implementation that overrides no member and adds no state.
 */
package unnamed

object NoOpCallbacks : Callbacks {
}
